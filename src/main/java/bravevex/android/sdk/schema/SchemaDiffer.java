/*
 * Compares two SQLite databases and builds the ordered statements that turn the old one into the
 * new one. Both diff and diffLegacy read table names, table definitions and index lists through
 * SchemaReader, drop table names named by the filter, and then emit a version change, table
 * creates and drops, and index drops and creates. diff also copies rows into created tables and
 * compares the rows of unchanged tables. The lists changedTables and notChangedTables carry state
 * between phases: the index phase re-creates indexes for changed tables, and the row phase visits
 * only unchanged tables.
 */
package bravevex.android.sdk.schema;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.schema2.IndexDefinition;
import bravevex.android.sdk.schema2.Row;
import bravevex.android.sdk.schema2.RowList;
import bravevex.android.sdk.schema2.Table;
import bravevex.android.sdk.schema.reader.SchemaReader;
import bravevex.android.sdk.statement.ClearTableStatement;
import bravevex.android.sdk.statement.CreateIndexStatement;
import bravevex.android.sdk.statement.CreateTableStatement;
import bravevex.android.sdk.statement.DeleteRowStatement;
import bravevex.android.sdk.statement.DropIndexStatement;
import bravevex.android.sdk.statement.DropTableStatement;
import bravevex.android.sdk.statement.InsertRowStatement;
import bravevex.android.sdk.statement.RowStatement;
import bravevex.android.sdk.statement.Statement;
import bravevex.android.sdk.statement.UpdateRowStatement;
import bravevex.android.sdk.statement.UserVersionStatement;

/**
 * 比较两个数据库，生成把旧数据库变为新数据库的变更语句
 */
public class SchemaDiffer {

    /**
     * Statements come out in this order: user version, table creates and drops, full row inserts
     * for created tables, index drops and creates, then row-level changes for tables whose
     * structure matches. Tables must exist before their rows are inserted. Returns an empty list
     * when the two databases match.
     */
    public final static List<Statement> diff(SQLiteDatabase oldDatabase, SQLiteDatabase newDatabase, SchemaFilter filter) {
        // Both databases are checked before anything is read, so a null argument fails fast with
        // IllegalArgumentException.
        if (oldDatabase == null) {
            throw new IllegalArgumentException("oldDatabase is null.");
        }

        if (newDatabase == null) {
            throw new IllegalArgumentException("newDatabase is null.");
        }

        List<Statement> changeSql = new ArrayList<Statement>();//变更的sql
        //判断两个数据库的版本号是否一致
        if (oldDatabase.getVersion() != newDatabase.getVersion()) {
            // Emitted only when the versions differ, and it carries the new database's version.
            changeSql.add(new UserVersionStatement(newDatabase.getVersion()));
        }

        List<String> oldDbTables = SchemaReader.listTableNames(oldDatabase);//旧数据库中的表名
        List<String> newDbTables = SchemaReader.listTableNames(newDatabase);//新数据库中的表名

        // A filtered name is removed from both lists, so that table is never created, dropped or
        // compared here; the same filter is also passed to readTable below.
        if (filter != null) {
            removeIgnored(oldDbTables, filter.getNames());
            removeIgnored(newDbTables, filter.getNames());
        }

        // If both lists are empty after filtering, no table, index or row statements are built,
        // and only the version statement, if any, is returned.
        if ((oldDbTables != null && !oldDbTables.isEmpty())
                || (newDbTables != null && !newDbTables.isEmpty())) {
            List<String> changedTables = new ArrayList<String>();//需要重新创建的表，包括新添加的表和结构变化的表
            List<String> notChangedTables = new ArrayList<String>();//两个数据库中都存在且结构未变的表

            //该循环是用来以下操作：
            //1、新数据库中新增的表生成建表语句，并保存到changedTables
            //2、两个数据库中都存在的表保存到notChangedTables
            //3、旧数据库中多余的表生成删表语句
            if (oldDbTables != null && !oldDbTables.isEmpty()) {
                if (newDbTables != null && !newDbTables.isEmpty()) {
                    for (int i = 0; i < newDbTables.size(); i++) {
                        String tn = newDbTables.get(i);
                        if (oldDbTables.contains(tn)) {
                            // Removing each matched name leaves oldDbTables holding only tables
                            // that are absent from the new database, so the loop below drops
                            // exactly those. This changes the list returned by SchemaReader in
                            // place.
                            oldDbTables.remove(tn);
                            notChangedTables.add(tn);
                        } else {
                            changeSql.add(new CreateTableStatement(SchemaReader.getTableInfo(newDatabase, tn)));
                            changedTables.add(tn);
                        }
                    }

                    // Example: old {a, b} and new {b, c} put b in notChangedTables, create c, then
                    // drop a.
                    for (int i = 0; i < oldDbTables.size(); i++) {
                        changeSql.add(new DropTableStatement(oldDbTables.get(i)));
                    }
                } else {
                    for (int i = 0; i < oldDbTables.size(); i++) {
                        changeSql.add(new DropTableStatement(oldDbTables.get(i)));
                    }
                }
            } else {
                // The outer check guarantees newDbTables is non-empty here, since oldDbTables is
                // empty or null; every new table is created.
                for (int i = 0; i < newDbTables.size(); i++) {
                    String tn = newDbTables.get(i);
                    changeSql.add(new CreateTableStatement(SchemaReader.getTableInfo(newDatabase, tn)));
                    changedTables.add(tn);
                }
            }

            //比较两边都存在的表的结构，如果不一致，则删除该表并重新创建，并将其移到changedTables
            for (int i = 0; i < notChangedTables.size(); i++) {
                String table = notChangedTables.get(i);
                Table srcTableInfo = SchemaReader.getTableInfo(oldDatabase, table);
                Table tarTableInfo = SchemaReader.getTableInfo(newDatabase, table);
                // Table.equals decides. Any difference leads to a drop and a full re-create, not
                // an ALTER, so the table's old rows are discarded and refilled from the new
                // database below.
                if (!tarTableInfo.equals(srcTableInfo)) {
                    changeSql.add(new DropTableStatement(table));
                    changeSql.add(new CreateTableStatement(tarTableInfo));
                    changedTables.add(table);
                    // After removing element i the later elements shift left, so i-- makes the
                    // next pass read the element that moved into slot i.
                    notChangedTables.remove(i);
                    i--;
                }
            }

            // Every created or re-created table is filled by inserting all its rows from the new
            // database. These inserts come after every table statement, so each target table
            // already exists.
            for (int i = 0; i < changedTables.size(); i++) {
                String table = changedTables.get(i);
                RowList rows = SchemaReader.readTable(newDatabase, table, filter);
                if (rows != null && !rows.isEmpty()) {
                    for (int j = 0; j < rows.size(); j++) {
                        Row row = rows.getRow(j);
                        changeSql.add(new InsertRowStatement(table, row));
                    }
                }
            }

            // Index lists are taken from the whole of each database; matching relies on
            // IndexDefinition.equals and on index.tableName.
            List<IndexDefinition> oldIndexes = SchemaReader.listIndexes(oldDatabase);
            List<IndexDefinition> newIndexes = SchemaReader.listIndexes(newDatabase);

            if ((oldIndexes != null && !oldIndexes.isEmpty())
                    || (newIndexes != null && !newIndexes.isEmpty())) {
                if (oldIndexes != null && !oldIndexes.isEmpty()) {
                    if (newIndexes != null && !newIndexes.isEmpty()) {
                        List<IndexDefinition> createIndexes = new ArrayList<IndexDefinition>();
                        for (int i = 0; i < newIndexes.size(); i++) {
                            IndexDefinition index = newIndexes.get(i);
                            // Indexes are matched with IndexDefinition.equals. A definition that
                            // differs, or one on a table created or recreated above, yields a drop
                            // for the old one and a create for the new one.
                            if (oldIndexes.contains(index) && !changedTables.contains(index.tableName)) {
                                // Removing each matched index leaves oldIndexes with only
                                // definitions that have no unchanged match, and these are dropped
                                // next.
                                oldIndexes.remove(index);
                            } else {
                                createIndexes.add(index);
                            }
                        }

                        // Drops come before creates, so a changed index keeping its name is
                        // removed before its new definition is created.
                        for (int i = 0; i < oldIndexes.size(); i++) {
                            changeSql.add(new DropIndexStatement(oldIndexes.get(i)));
                        }

                        for (int i = 0; i < createIndexes.size(); i++) {
                            changeSql.add(new CreateIndexStatement(createIndexes.get(i)));
                        }
                    } else {
                        // The new database has no indexes, so every old index is dropped.
                        for (int i = 0; i < oldIndexes.size(); i++) {
                            changeSql.add(new DropIndexStatement(oldIndexes.get(i)));
                        }
                    }
                } else {
                    // The old database has no indexes, so every new index is created.
                    for (int i = 0; i < newIndexes.size(); i++) {
                        IndexDefinition index = newIndexes.get(i);
                        changeSql.add(new CreateIndexStatement(index));
                    }
                }
            }

            //比较结构未变的表的行数据，生成插入、更新、删除或清空语句
            for (int i = 0; i < notChangedTables.size(); i++) {
                // Only tables whose structure matched reach this loop, so rows can be compared
                // column for column.
                String table = notChangedTables.get(i);
                RowList srcTableRows = SchemaReader.readTable(oldDatabase, table, filter);
                RowList tarTableRows = SchemaReader.readTable(newDatabase, table, filter);

                // Both sides are empty, so the table needs no row statements.
                if ((tarTableRows == null || tarTableRows.isEmpty())
                        && (srcTableRows == null || srcTableRows.isEmpty())) {
                    continue;
                } else {
                    if (tarTableRows != null && !tarTableRows.isEmpty()) {
                        if (srcTableRows != null && !srcTableRows.isEmpty()) {

                            Row firstRow = tarTableRows.getRow(0);
                            // Whether rows are matched by key is decided from the first target row
                            // alone. A null key value sends the whole table to the fallback
                            // comparison below.
                            boolean keySupported = (firstRow.getKeyValue() != null);

                            if (keySupported) {
                                for (int j = 0; j < tarTableRows.size(); j++) {
                                    Row tarRow = tarTableRows.getRow(j);
                                    // Each new row is looked up by key in the old rows. A missing
                                    // key gives an insert. A match is diffed and then removed from
                                    // srcTableRows, so the rows left over are exactly the deleted
                                    // ones. A null delta means the row is unchanged and gives no
                                    // statement.
                                    Row srcRow = srcTableRows.getRowByKey(tarRow.getKeyValue());

                                    RowStatement act = null;
                                    if (srcRow == null) {
                                        act = new InsertRowStatement(table, tarRow);
                                    } else {
                                        Row delta = tarRow.diff(srcRow);
                                        srcTableRows.removeRow(srcRow.getKeyValue());
                                        if (delta == null) {
                                            continue;
                                        } else {
                                            act = new UpdateRowStatement(table, delta);
                                        }
                                    }
                                    changeSql.add(act);
                                }

                                // Example: old keys {1, 2, 3} and new keys {2, 3, 4} give updates
                                // for 2 and 3 only where they differ, an insert for 4 and a delete
                                // for 1.
                                for (int j = 0; j < srcTableRows.size(); j++) {
                                    Row srcRow = srcTableRows.getRow(j);
                                    changeSql.add(new DeleteRowStatement(table, srcRow));
                                }
                            } else {
                                // Without keys, any difference between the row lists clears the
                                // table and re-inserts every new row; equal lists produce nothing.
                                if (!tarTableRows.equals(srcTableRows)) {
                                    changeSql.add(new ClearTableStatement(table));
                                    for (int j = 0; j < tarTableRows.size(); j++) {
                                        Row tarRow = tarTableRows.getRow(j);
                                        changeSql.add(new InsertRowStatement(table, tarRow));
                                    }
                                }
                            }
                        } else {
                            // The old table is empty, so every new row is inserted.
                            for (int j = 0; j < tarTableRows.size(); j++) {
                                Row row = tarTableRows.getRow(j);
                                changeSql.add(new InsertRowStatement(table, row));
                            }
                        }
                    } else {
                        // The new table is empty but the old one is not, so the table is cleared
                        // in a single statement.
                        changeSql.add(new ClearTableStatement(table));
                    }
                }
            }
        }
        // The list is empty when versions, tables, indexes and compared rows all match.
        return changeSql;
    }

    /**
     * 过滤忽略的表
     */
    private static void removeIgnored(List<String> tables, List<String> ignoreds) {
        // Changes tables in place, and removeAll drops every occurrence of each ignored name. A
        // null or empty list on either side leaves tables as it was.
        if (tables == null || tables.isEmpty()) {
            return;
        }

        if (ignoreds == null || ignoreds.isEmpty()) {
            return;
        }

        tables.removeAll(ignoreds);
    }

    /**
     * Runs the same version, table and index phases as diff, but adds no row statements. Once
     * executed, a created or re-created table is therefore left empty, and rows of unchanged
     * tables are left as they are.
     */
    public final static List<Statement> diffLegacy(SQLiteDatabase oldDatabase, SQLiteDatabase newDatabase, SchemaFilter filter) {
        if (oldDatabase == null) {
            throw new IllegalArgumentException("oldDatabase is null.");
        }

        if (newDatabase == null) {
            throw new IllegalArgumentException("newDatabase is null.");
        }

        List<Statement> changeSql = new ArrayList<Statement>();//变更的sql
        //判断两个数据库的版本号是否一致
        if (oldDatabase.getVersion() != newDatabase.getVersion()) {
            changeSql.add(new UserVersionStatement(newDatabase.getVersion()));
        }

        List<String> oldDbTables = SchemaReader.listTableNames(oldDatabase);//旧数据库中的表名
        List<String> newDbTables = SchemaReader.listTableNames(newDatabase);//新数据库中的表名

        if (filter != null) {
            removeIgnored(oldDbTables, filter.getNames());
            removeIgnored(newDbTables, filter.getNames());
        }

        if ((oldDbTables != null && !oldDbTables.isEmpty())
                || (newDbTables != null && !newDbTables.isEmpty())) {
            List<String> changedTables = new ArrayList<String>();//需要重新创建的表，包括新添加的表和结构变化的表
            List<String> notChangedTables = new ArrayList<String>();//两个数据库中都存在且结构未变的表

            //该循环是用来以下操作：
            //1、新数据库中新增的表生成建表语句，并保存到changedTables
            //2、两个数据库中都存在的表保存到notChangedTables
            //3、旧数据库中多余的表生成删表语句
            if (oldDbTables != null && !oldDbTables.isEmpty()) {
                if (newDbTables != null && !newDbTables.isEmpty()) {
                    for (int i = 0; i < newDbTables.size(); i++) {
                        String tn = newDbTables.get(i);
                        if (oldDbTables.contains(tn)) {
                            oldDbTables.remove(tn);
                            notChangedTables.add(tn);
                        } else {
                            changeSql.add(new CreateTableStatement(SchemaReader.getTableInfo(newDatabase, tn)));
                            changedTables.add(tn);
                        }
                    }

                    for (int i = 0; i < oldDbTables.size(); i++) {
                        changeSql.add(new DropTableStatement(oldDbTables.get(i)));
                    }
                } else {
                    for (int i = 0; i < oldDbTables.size(); i++) {
                        changeSql.add(new DropTableStatement(oldDbTables.get(i)));
                    }
                }
            } else {
                for (int i = 0; i < newDbTables.size(); i++) {
                    String tn = newDbTables.get(i);
                    changeSql.add(new CreateTableStatement(SchemaReader.getTableInfo(newDatabase, tn)));
                    changedTables.add(tn);
                }
            }

            //比较两边都存在的表的结构，如果不一致，则删除该表并重新创建，并将其移到changedTables
            for (int i = 0; i < notChangedTables.size(); i++) {
                String table = notChangedTables.get(i);
                Table srcTableInfo = SchemaReader.getTableInfo(oldDatabase, table);
                Table tarTableInfo = SchemaReader.getTableInfo(newDatabase, table);
                if (!tarTableInfo.equals(srcTableInfo)) {
                    changeSql.add(new DropTableStatement(table));
                    changeSql.add(new CreateTableStatement(tarTableInfo));
                    changedTables.add(table);
                    notChangedTables.remove(i);
                    i--;
                }
            }

            List<IndexDefinition> oldIndexes = SchemaReader.listIndexes(oldDatabase);
            List<IndexDefinition> newIndexes = SchemaReader.listIndexes(newDatabase);

            if ((oldIndexes != null && !oldIndexes.isEmpty())
                    || (newIndexes != null && !newIndexes.isEmpty())) {
                if (oldIndexes != null && !oldIndexes.isEmpty()) {
                    if (newIndexes != null && !newIndexes.isEmpty()) {
                        List<IndexDefinition> createIndexes = new ArrayList<IndexDefinition>();
                        for (int i = 0; i < newIndexes.size(); i++) {
                            IndexDefinition index = newIndexes.get(i);
                            if (oldIndexes.contains(index) && !changedTables.contains(index.tableName)) {
                                oldIndexes.remove(index);
                            } else {
                                createIndexes.add(index);
                            }
                        }

                        for (int i = 0; i < oldIndexes.size(); i++) {
                            changeSql.add(new DropIndexStatement(oldIndexes.get(i)));
                        }

                        for (int i = 0; i < createIndexes.size(); i++) {
                            changeSql.add(new CreateIndexStatement(createIndexes.get(i)));
                        }
                    } else {
                        for (int i = 0; i < oldIndexes.size(); i++) {
                            changeSql.add(new DropIndexStatement(oldIndexes.get(i)));
                        }
                    }
                } else {
                    for (int i = 0; i < newIndexes.size(); i++) {
                        IndexDefinition index = newIndexes.get(i);
                        changeSql.add(new CreateIndexStatement(index));
                    }
                }
            }
        }
        return changeSql;
    }
}
