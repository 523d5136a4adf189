package bravevex.android.sdk.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bravevex.android.sdk.schema2.Column;
import bravevex.android.sdk.statement.Statement;

@RunWith(RobolectricTestRunner.class)
public class ChangeSqlParserTest {

    private static String dump(SQLiteDatabase db, String sql) {
        StringBuilder text = new StringBuilder();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                text.append(cursor.getString(i)).append(i < cursor.getColumnCount() - 1 ? "," : ";");
            }
        }
        cursor.close();
        return text.toString();
    }

    // As sync saves a book change: diff the backup against the work database (Saving and nX columns
    // left out), encode, parse back, and run it on the backup.
    @Test
    public void diffEncodedAndMigratedMakesTheOldDatabaseLikeTheNew() throws Exception {
        SQLiteDatabase old = SQLiteDatabase.create(null);
        SQLiteDatabase now = SQLiteDatabase.create(null);
        for (SQLiteDatabase db : new SQLiteDatabase[]{old, now}) {
            db.execSQL("CREATE TABLE Account(id long primary key, name text, nBalance double)");
            db.execSQL("CREATE TABLE Saving(id long primary key, amount double)");
        }
        old.execSQL("CREATE TABLE Gone(id long primary key)");
        old.execSQL("insert into Account values(1,'Cash',10),(2,'Bank',20),(4,'Card',40)");
        now.execSQL("insert into Account values(1,'Cash',99),(2,'Bank''s',20),(3,'Wallet',30)");
        now.execSQL("insert into Saving values(1, 5)");
        now.execSQL("CREATE TABLE Tag(id long primary key, name text)");
        now.execSQL("insert into Tag values(7,'trip')");
        now.setVersion(3);
        SchemaFilter filter = new SchemaFilter("Saving");
        filter.setCallback(new SchemaFilter.FilterCallback() {
            @Override
            public boolean accept(String table, Column column) {
                return column.name.startsWith("nB");
            }
        });

        List<Statement> changes = ChangeSqlParser.parse(ChangeSqlEncoder.encodeChanges(SchemaDiffer.diff(old, now, filter)));
        // user version, create Tag, drop Gone, insert Tag row, update 2, insert 3, delete 4 (1 differs only in nBalance)
        assertEquals(7, changes.size());
        assertEquals(Statement.PRAGMA_USER_VERSION, changes.get(0).getType());
        SchemaMigrator.execute(old, changes);

        assertEquals(3, old.getVersion());
        assertEquals("1,Cash,10;2,Bank's,20;3,Wallet,null;", dump(old, "select * from Account order by id"));
        assertEquals("7,trip;", dump(old, "select * from Tag"));
        assertEquals("", dump(old, "select * from Saving"));
        assertEquals("Account,Saving,Tag;", dump(old, "select group_concat(name) from (select name from sqlite_master"
                + " where type='table' and name not in ('android_metadata') order by name)"));
        assertEquals(0, SchemaDiffer.diff(old, now, filter).size());
    }

    // A table new to the backup whose first row has no name: the later rows keep theirs.
    @Test
    public void rowsAfterANullFirstValueKeepTheirValues() {
        SQLiteDatabase old = SQLiteDatabase.create(null);
        SQLiteDatabase now = SQLiteDatabase.create(null);
        now.execSQL("CREATE TABLE Tag(id long primary key, name text)");
        now.execSQL("insert into Tag values(1,null),(2,'trip')");
        SchemaMigrator.execute(old, SchemaDiffer.diff(old, now, null));
        assertEquals("1,null;2,trip;", dump(old, "select * from Tag order by id"));
    }

    // An index that keeps its name but covers another column is replaced, not lost.
    @Test
    public void anIndexWithANewDefinitionReplacesTheOldOne() {
        SQLiteDatabase old = SQLiteDatabase.create(null);
        SQLiteDatabase now = SQLiteDatabase.create(null);
        for (SQLiteDatabase db : new SQLiteDatabase[]{old, now}) {
            db.execSQL("CREATE TABLE Tag(id long primary key, name text, kind text)");
        }
        old.execSQL("CREATE INDEX TagIndex ON Tag(name)");
        now.execSQL("CREATE INDEX TagIndex ON Tag(kind)");
        SchemaMigrator.execute(old, SchemaDiffer.diff(old, now, null));
        assertEquals("CREATE INDEX TagIndex ON Tag(kind);", dump(old, "select sql from sqlite_master where name='TagIndex'"));
    }

    // A table that gains a column is recreated, and its unchanged index is created again with it.
    @Test
    public void anIndexOnARecreatedTableIsCreatedAgain() {
        SQLiteDatabase old = SQLiteDatabase.create(null);
        SQLiteDatabase now = SQLiteDatabase.create(null);
        old.execSQL("CREATE TABLE Tag(id long primary key, name text)");
        now.execSQL("CREATE TABLE Tag(id long primary key, name text, kind text)");
        for (SQLiteDatabase db : new SQLiteDatabase[]{old, now}) {
            db.execSQL("CREATE INDEX TagIndex ON Tag(name)");
        }
        SchemaMigrator.execute(old, SchemaDiffer.diff(old, now, null));
        assertEquals("CREATE INDEX TagIndex ON Tag(name);", dump(old, "select sql from sqlite_master where name='TagIndex'"));
    }

    @Test
    public void textThatIsNotEncodedChangesParsesToNull() {
        assertNull(ChangeSqlParser.parse("not gzip"));
        assertNull(ChangeSqlParser.parse(""));
    }
}
