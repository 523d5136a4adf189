/*
 * Reads and writes rows of the Message table through static methods that each take an already open
 * SQLiteDatabase. Queries pass their cursor to readOne or readAll, which share readMessage to turn
 * a row into a Message2 and close the cursor. Calls that change messages post
 * "event.message.update" on the shared EventBus after writing. Marking a session read posts
 * "event.message.update.count" instead and has SessionDao recompute the stored unread count. No
 * method here opens a transaction, so multi-step calls are not atomic.
 */
package bravevex.lonicera.message;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.event.EventBus;

public class MessageDao {

    public static Message2 findById(SQLiteDatabase db, String id) {
        // String.valueOf on a null id gives the text "null", so a null id matches only a row whose
        // id is that literal text.
        Cursor cursor = db.query("Message", null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        return readOne(cursor);
    }

    public static void deleteById(SQLiteDatabase db, String id) {
        db.delete("Message", "id=?", new String[]{String.valueOf(id)});
        EventBus.getInstance().postEvent("event.message.update");
    }

    public static void insert(SQLiteDatabase db, Message2 message) {
        db.insert("Message", null, toValues(message));
        EventBus.getInstance().postEvent("event.message.update");
    }

    /**
     * Counts rows with read=0 across all sessions; the aggregate always yields one row, and 0 is
     * returned if no cursor comes back.
     */
    public static int countUnread(SQLiteDatabase db) {
        int count = 0;
        String sql = "select count(*) as count from Message where read=0";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return count;
        }

        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    /**
     * SessionDao.updateUnreadCount relies on this to refresh a session's stored count.
     */
    public static int countUnreadBySession(SQLiteDatabase db, long sessionId) {
        int count = 0;
        String sql = "select count(*) as count from Message where sessionId=? and read=0";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(sessionId)});
        if (cursor == null) {
            return count;
        }

        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        if (cursor != null) {
            cursor.close();
        }

        return count;
    }

    public static List<Message2> listBySession(SQLiteDatabase db, long sessionId) {
        // Messages come oldest first by time.
        Cursor cursor = db.query("Message", null, "sessionId=?", new String[]{String.valueOf(sessionId)}, null, null, "time asc");
        return readAll(cursor);
    }

    /**
     * Message rows go first, then the Session row, and the event is posted only after both
     * deletes.
     */
    public static void deleteBySession(SQLiteDatabase db, long sessionId) {
        db.delete("Message", "sessionId=?", new String[]{String.valueOf(sessionId)});
        SessionDao.deleteById(db, sessionId);
        EventBus.getInstance().postEvent("event.message.update");
    }

    /**
     * Sets read on every message in the session, then recounts from the Message table so the
     * session's unreadcount matches: read=true gives 0, read=false gives the session's message
     * count.
     */
    public static void setSessionRead(SQLiteDatabase db, long sessionId, boolean read) {
        ContentValues values = new ContentValues();
        values.put("read", read ? 1 : 0);

        db.update("Message", values, "sessionId=?", new String[]{String.valueOf(sessionId)});
        SessionDao.updateUnreadCount(db, sessionId);
        EventBus.getInstance().postEvent("event.message.update.count");
    }

    /**
     * Returns the first message whose extraString equals extra and whose extraInt is still
     * InviteState.NEW's code 1; if several match, the rest are ignored.
     */
    public static Message2 findNewByExtra(SQLiteDatabase db, String extra) {
        Cursor cursor = db.query("Message", null, "extraString=? and extraInt=?",
                new String[]{String.valueOf(extra), String.valueOf(InviteState.NEW.value)}, null, null, null);
        return readOne(cursor);
    }

    /**
     * Once extraInt is set to any code other than 1, for example ACCEPTED's 2, findNewByExtra no
     * longer finds this message.
     */
    public static void updateExtraInt(SQLiteDatabase db, String id, int value) {
        ContentValues values = new ContentValues();
        values.put("extraInt", value);

        db.update("Message", values, "id=?", new String[]{String.valueOf(id)});
        EventBus.getInstance().postEvent("event.message.update");
    }

    /**
     * sessionType and boxType must be set, since their codes are read directly; read is stored as
     * 1 or 0.
     */
    private static ContentValues toValues(Message2 message) {
        ContentValues values = new ContentValues();
        values.put("id", message.id);
        values.put("sessionId", message.sessionId);
        values.put("sessionType", message.sessionType.value);
        values.put("boxType", message.boxType.value);
        values.put("senderId", message.senderId);
        values.put("receiverId", message.receiverId);
        values.put("action", message.action);
        values.put("content", message.content);
        values.put("extraInt", message.extraInt);
        values.put("extraLong", message.extraLong);
        values.put("extraString", message.extraString);
        values.put("time", message.time);
        values.put("read", message.read ? 1 : 0);
        return values;
    }

    /**
     * Uses only the first row and closes the cursor on both the empty and the found path.
     */
    private static Message2 readOne(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        Message2 message = readMessage(cursor);

        if (cursor != null) {
            cursor.close();
        }

        return message;
    }

    /**
     * An empty result gives an empty list; null comes back only when there is no cursor.
     */
    private static List<Message2> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<Message2> list = new ArrayList<Message2>();
        while (cursor.moveToNext()) {
            Message2 message = readMessage(cursor);
            list.add(message);
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Each column is looked up by name; an unknown sessionType or boxType code throws
     * IllegalArgumentException and aborts the whole read.
     */
    private static Message2 readMessage(Cursor cursor) {
        Message2 message = new Message2();
        message.id = cursor.getString(cursor.getColumnIndex("id"));
        message.sessionId = cursor.getLong(cursor.getColumnIndex("sessionId"));
        message.sessionType = Message2.SessionType.fromValue(cursor.getInt(cursor.getColumnIndex("sessionType")));
        message.boxType = Message2.BoxType.fromValue(cursor.getInt(cursor.getColumnIndex("boxType")));
        message.senderId = cursor.getLong(cursor.getColumnIndex("senderId"));
        message.receiverId = cursor.getLong(cursor.getColumnIndex("receiverId"));
        message.action = cursor.getString(cursor.getColumnIndex("action"));
        message.content = cursor.getString(cursor.getColumnIndex("content"));
        message.extraInt = cursor.getInt(cursor.getColumnIndex("extraInt"));
        message.extraLong = cursor.getLong(cursor.getColumnIndex("extraLong"));
        message.extraString = cursor.getString(cursor.getColumnIndex("extraString"));
        message.time = cursor.getLong(cursor.getColumnIndex("time"));
        message.read = (cursor.getInt(cursor.getColumnIndex("read")) == 1);
        return message;
    }

}
