/*
 * Reads and writes rows of the Session table through static methods on an open SQLiteDatabase.
 * Lookups pass their cursor to readOne or readAll, which share readRow to build each Session and
 * close the cursor. save chooses insert or update by checking whether the id exists, and
 * updateUnreadCount takes its number from MessageDao. Unlike MessageDao, nothing here posts
 * events, so callers that need listeners notified must rely on MessageDao's calls.
 */
package bravevex.lonicera.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util2.RandomIdGenerator;

public class SessionDao {

    /**
     * Keeps drawing random ids until one has no Session row, using one query per attempt with no
     * limit on attempts.
     */
    public static long generateUniqueId(SQLiteDatabase db) {
        while (true) {
            long id = RandomIdGenerator.nextId();
            if (findById(db, id) == null) {
                return id;
            }
        }
    }

    public static Session findById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("Session", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readOne(cursor);
    }

    /**
     * Newest session first by time; an empty table gives an empty list.
     */
    public static List<Session> listAll(SQLiteDatabase db) {
        Cursor cursor = db.query("Session", null, null, null, null, null, "time desc");
        return readAll(cursor);
    }

    /**
     * Deletes only the Session row; its messages stay unless removed through
     * MessageDao.deleteBySession.
     */
    public static void deleteById(SQLiteDatabase db, long id) {
        db.delete("Session", "id=?", new String[]{String.valueOf(id)});
    }

    public static void insert(SQLiteDatabase db, Session session) {
        db.insert("Session", null, toValues(session));
    }

    public static void update(SQLiteDatabase db, Session session) {
        // Every column is rewritten, including id with its own value, so fields left unset on the
        // object overwrite stored ones.
        db.update("Session", toValues(session), "id=?", new String[]{String.valueOf(session.id)});
    }

    /**
     * Upsert in two statements, a lookup then an update or insert, with no transaction between
     * them.
     */
    public static void save(SQLiteDatabase db, Session session) {
        Session newly = findById(db, session.id);
        if (newly != null) {
            update(db, session);
        } else {
            insert(db, session);
        }
    }

    /**
     * Recounts from the Message table rather than adjusting the stored number, so repeated calls
     * always give the same result.
     */
    public static void updateUnreadCount(SQLiteDatabase db, long id) {
        int count = MessageDao.countUnreadBySession(db, id);

        ContentValues values = new ContentValues();
        values.put("unreadcount", count);
        db.update("Session", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns the first session of type INVITE (2); if several exist, the others are ignored.
     */
    public static Session findInvite(SQLiteDatabase db) {
        Cursor cursor = db.query("Session", null, "sessionType=?", new String[]{String.valueOf(Message2.SessionType.INVITE.value)}, null, null, null);
        return readOne(cursor);
    }

    /**
     * A book session is matched by type BOOK (1) and by extraString holding the book id.
     */
    public static Session findBook(SQLiteDatabase db, String bookId) {
        Cursor cursor = db.query("Session", null, "sessionType=? and extraString=?",
                new String[]{String.valueOf(Message2.SessionType.BOOK.value), bookId}, null, null, null);
        return readOne(cursor);
    }

    /**
     * sessionType must be set, since its code is read directly.
     */
    private static ContentValues toValues(Session session) {
        ContentValues values = new ContentValues();
        values.put("id", session.id);
        values.put("sessionType", session.sessionType.value);
        values.put("extraLong", session.extraLong);
        values.put("extraString", session.extraString);
        values.put("action", session.action);
        values.put("content", session.content);
        values.put("time", session.time);
        values.put("unreadcount", session.unreadCount);
        return values;
    }

    /**
     * Uses only the first row and closes the cursor on both the empty and the found path.
     */
    private static Session readOne(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Session session = readRow(cursor);

        if (cursor != null) {
            cursor.close();
        }

        return session;
    }

    private static List<Session> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<Session> list = new ArrayList<Session>();
        while (cursor.moveToNext()) {
            Session message = readRow(cursor);
            list.add(message);
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * An unknown sessionType code throws IllegalArgumentException and aborts the read.
     */
    private static Session readRow(Cursor cursor) {
        Session session = new Session();
        session.id = cursor.getLong(cursor.getColumnIndex("id"));
        session.sessionType = Message2.SessionType.fromValue(cursor.getInt(cursor.getColumnIndex("sessionType")));
        session.extraLong = cursor.getLong(cursor.getColumnIndex("extraLong"));
        session.extraString = cursor.getString(cursor.getColumnIndex("extraString"));
        session.action = cursor.getString(cursor.getColumnIndex("action"));
        session.content = cursor.getString(cursor.getColumnIndex("content"));
        session.time = cursor.getLong(cursor.getColumnIndex("time"));
        session.unreadCount = cursor.getInt(cursor.getColumnIndex("unreadcount"));
        return session;
    }
}
