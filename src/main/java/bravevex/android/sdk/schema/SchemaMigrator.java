/*
 * Applies SchemaDiffer output to the old database. migrate uses diff and migrateLegacy uses
 * diffLegacy. Both pass the statements to execute, which runs them one by one, in order, on
 * oldSdb; newSdb is only read.
 */
package bravevex.android.sdk.schema;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.android.sdk.statement.Statement;

/**
 * 使用newSdb更新oldSdb
 */
public class SchemaMigrator {

    public static void migrate(SQLiteDatabase oldSdb, SQLiteDatabase newSdb, SchemaFilter filter) {
        List<Statement> changeSql = SchemaDiffer.diff(oldSdb, newSdb, filter);
        if (changeSql == null || changeSql.isEmpty()) {
            return;
        }
        execute(oldSdb, changeSql);
    }

    public static void execute(SQLiteDatabase oldSdb, List<Statement> changeSql) {
        if (changeSql == null || changeSql.isEmpty()) {
            return;
        }

        for (int i = 0; i < changeSql.size(); i++) {
            Statement sql = changeSql.get(i);
            try {
                // execute opens no transaction itself, so a failing statement is skipped while
                // earlier ones stay applied. Example: if a CREATE TABLE fails, the inserts for
                // that table that follow fail as well and are also skipped.
                oldSdb.execSQL(sql.getSql());
            } catch (SQLException e) {
                //忽略执行失败的语句，继续执行后续语句
            }
        }
    }

    public static void migrateLegacy(SQLiteDatabase oldSdb, SQLiteDatabase newSdb, SchemaFilter filter) {
        List<Statement> changeSql = SchemaDiffer.diffLegacy(oldSdb, newSdb, filter);
        if (changeSql == null || changeSql.isEmpty()) {
            return;
        }
        execute(oldSdb, changeSql);
    }
}
