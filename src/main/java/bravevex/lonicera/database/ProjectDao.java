/*
 * Maps Project objects to rows of the Project table, storing visibility by its code and sortIndex
 * in nTransactionCount. Lookups by id, by name and for the first visible project go through
 * firstFromCursor, which leaves the cursor open when a row is found, so these callers close it
 * afterwards. List queries use listFromCursor, which closes its cursor. updateVisibility changes
 * only the visibility column, while update rewrites all four mapped columns.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.RandomIdGenerator;

/**
 * 项目
 */

public class ProjectDao {

    /**
     * Redraws random ids until getById finds no Project with that id.
     */
    public static long newId(SQLiteDatabase db) {
        long id = RandomIdGenerator.nextId();
        while (getById(db, id) != null) {
            id = RandomIdGenerator.nextId();
        }
        return id;
    }

    /**
     * Four columns, matching those read in fromCursor; visibility must be non-null since its code
     * is read.
     */
    private static ContentValues toContentValues(Project project) {
        ContentValues values = new ContentValues();
        values.put("id", project.id);
        values.put("name", project.name);
        values.put("visibility", project.visibility.code);
        values.put("nTransactionCount", project.sortIndex);
        return values;
    }

    /**
     * Unlike the list helper, closes the cursor only when there is no row; on a hit the caller
     * must close it after fromCursor has read it.
     */
    private static Project firstFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        return fromCursor(cursor);
    }

    /**
     * Exact name match; the first returned row wins if names repeat.
     */
    public static Project getByName(SQLiteDatabase db, String name) {
        Cursor cursor = db.query("Project",//table
                null,//columns
                "name=?",//selection
                new String[]{name},//selectionArgs
                null,//groupBy
                null,//having
                null//orderBy
        );
        Project result = firstFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static void delete(SQLiteDatabase db, long id) {
        db.delete("Project", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Writes only the visibility code, leaving name and nTransactionCount as they are; an unknown
     * id changes nothing.
     */
    public static void updateVisibility(SQLiteDatabase db, long id, Visibility visibility) {
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        db.update("Project",//table
                values,//values
                "id=?",//whereClause
                new String[]{String.valueOf(id)}//whereArgs
        );
    }

    public static void insert(SQLiteDatabase db, Project label) {
        ContentValues values = toContentValues(label);
        db.insert("Project", null, values);
    }

    /**
     * Counts projects whose visibility equals VISIBLE's code, passed as a string argument; 0 if
     * the cursor is null or empty.
     */
    public static int countVisible(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select count(*) as count from Project where visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)});
        if (cursor == null) {
            return 0;
        }

        int result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getInt(cursor.getColumnIndex("count"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Builds a Project per row and closes the cursor; null only when the cursor is null, an empty
     * list when there are no rows.
     */
    private static List<Project> listFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<Project> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(fromCursor(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public static Project getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Project",//table
                null,//columns
                "id=?",//selection
                new String[]{String.valueOf(id)},//selectionArgs
                null,//groupBy
                null,//having
                null//orderBy
        );
        Project result = firstFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Rewrites id, name, visibility and nTransactionCount for the row with project.id.
     */
    public static void update(SQLiteDatabase db, Project project) {
        ContentValues values = toContentValues(project);
        db.update("Project",//table
                values,//values
                "id=?",//whereClause
                new String[]{String.valueOf(project.id)}//whereArgs
        );
    }

    /**
     * The stored integer is turned back into a Visibility through fromCode.
     */
    private static Project fromCursor(Cursor cursor) {
        Project label = new Project();
        label.id = cursor.getLong(cursor.getColumnIndex("id"));
        label.name = cursor.getString(cursor.getColumnIndex("name"));
        label.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        label.sortIndex = cursor.getInt(cursor.getColumnIndex("nTransactionCount"));
        return label;
    }

    /**
     * limit 1 without an order, so which visible project comes back is up to SQLite; null when
     * none is visible.
     */
    public static Project getFirstVisible(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select * from Project where visibility=? limit 1", new String[]{String.valueOf(Visibility.VISIBLE.code)});
        Project result = firstFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Every project regardless of visibility, in the order SQLite returns them.
     */
    public static List<Project> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query("Project",//table
                null,//columns
                null,//selection
                null,//selectionArgs
                null,//groupBy
                null,//having
                null//orderBy
        );
        List<Project> result = listFromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Visible projects only, with the highest nTransactionCount (sortIndex) first.
     */
    public static List<Project> getVisibleByTransactionCount(SQLiteDatabase db) {
        Cursor cursor = db.query("Project",//table
                null,//columns
                "visibility=?",//selection
                new String[]{String.valueOf(Visibility.VISIBLE.code)},//selectionArgs
                null,//groupBy
                null,//having
                "nTransactionCount desc"//orderBy
        );
        return listFromCursor(cursor);
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("Project", null, null);
    }

}
