/*
 * Persists events in the StatData table and reads them back grouped by session. A lazily opened
 * database handle and a current session id are shared statics. saveEvent tags each event with that
 * id, and loadRecords replaces the id whenever it returns records, so later saves start a new
 * group. Public methods are synchronized on the class, so opening, inserting, reading and deleting
 * do not interleave.
 */
package bravevex.android.sdk.stat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.util2.IdGenerator;

import org.json.JSONException;

public class StatStore {
    private static volatile SQLiteDatabase database;
    /**
     * Generated once when the class loads, then replaced on each load that finds records.
     */
    private static volatile String currentSessionId = IdGenerator.generateId();

    private static ContentValues toContentValues(StatRecord record) {
        ContentValues values = new ContentValues();
        values.put("sessionId", record.sessionId);
        values.put("content", record.content);
        return values;
    }


    private static List<StatRecord> readRecords(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<StatRecord> records = new ArrayList<>();
        while (cursor.moveToNext()) {
            records.add(readRecord(cursor));
        }
        // The cursor is closed here after all rows are read, so callers do not close it.
        cursor.close();
        return records;
    }


    public static synchronized Map<String, List<StatRecord>> loadRecords(Context context) {
        openDatabase(context);
        List<StatRecord> records = readRecords(database.query("StatData", null, null, null, null, null, null));
        // Returns null rather than an empty map when nothing is stored, and the session id is then
        // not rotated.
        if (records == null || records.isEmpty()) {
            return null;
        }

        // LinkedHashMap keeps groups in the order their first record came back from the query,
        // e.g. rows s1,s2,s1 give s1 with two records followed by s2 with one.
        Map<String, List<StatRecord>> classifiedRecords = new LinkedHashMap<>();
        for (int i = 0; i < records.size(); ++i) {
            StatRecord record = records.get(i);
            List<StatRecord> relativeRecords = classifiedRecords.get(record.sessionId);
            if (relativeRecords == null) {
                relativeRecords = new ArrayList<>();
                classifiedRecords.put(record.sessionId, relativeRecords);
            }
            relativeRecords.add(record);
        }

        refreshSessionId();

        return classifiedRecords;
    }

    private static void refreshSessionId() {
        currentSessionId = IdGenerator.generateId();
    }

    public static synchronized void deleteRecord(Context context, String sessionId) {
        openDatabase(context);
        // Removes every row carrying that session id in one statement.
        database.delete("StatData", "sessionId=?", new String[]{sessionId});
    }

    public static synchronized void saveEvent(Context context, StatEvent event) {
        openDatabase(context);
        try {
            // The id is written both into the JSON and into the row's sessionId column, so the
            // uploaded content and the grouping key agree.
            event.setSessionId(currentSessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StatRecord record = new StatRecord(currentSessionId, event.toString());

        database.insert("StatData", null, toContentValues(record));
    }


    private static StatRecord readRecord(Cursor cursor) {
        String sessionId = cursor.getString(cursor.getColumnIndex("sessionId"));
        String content = cursor.getString(cursor.getColumnIndex("content"));
        return new StatRecord(sessionId, content);
    }


    private static void openDatabase(Context context) {
        // Reopens when the handle is missing or has been closed, which lets every public method
        // call this first.
        if (database == null || !database.isOpen()) {
            StatDbHelper dbHelper = new StatDbHelper(context);
            database = dbHelper.getWritableDatabase();
        }
    }
}
