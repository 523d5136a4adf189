/*
 * Reads and writes BookChunk rows in the AccountBookChunk table through static methods that each
 * take an open SQLiteDatabase. Query cursors go to readOne, which maps only the first row, or to
 * toList, which maps all rows; both close the cursor and build chunks through fromCursor. Writes
 * take their columns from toContentValues, which stores the synced and merged booleans as the
 * integer columns nSync and nMerged, 1 for true and 0 for false. The list queries order by
 * version, contentType and createTime, the same order BookChunk.compareChunk uses.
 */
package bravevex.lonicera.accountbook.chunk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.util2.IdGenerator;

public class BookChunkDao {
    /**
     * 根据id查找记录
     */
    public static BookChunk findById(SQLiteDatabase db, String id) {
        Cursor cursor = db.query("AccountBookChunk", null, "id=?",
                new String[]{String.valueOf(id)}, null, null, null);
        return readOne(cursor);
    }

    /**
     * 根据bookId查询存在的记录（只要查到一条即可）
     */
    public static boolean existsForBook(SQLiteDatabase db, String bookId) {
        // Uses limit 1 because only whether any row exists matters.
        Cursor cursor = db.rawQuery("select * from AccountBookChunk where bookId=? limit 1",
                new String[]{bookId});
        return readOne(cursor) != null;
    }

    /**
     * 是否存在初始化数据
     */
    public static boolean hasInitChunks(SQLiteDatabase db) {
        // Considers only rows with version at most 15; a single matching INIT row is enough to
        // return true.
        Cursor cursor = db.rawQuery("select * from AccountBookChunk where version<=? and contentType=?",
                new String[]{String.valueOf(15), String.valueOf(BookChunk.ContentType.INIT.value)});
        return readOne(cursor) != null;
    }

    /**
     * 是否存在老版本数据
     */
    public static boolean hasLegacyChunks(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select * from AccountBookChunk where version<=? and contentType=?",
                new String[]{String.valueOf(15), String.valueOf(BookChunk.ContentType.LEGACY.value)});
        return readOne(cursor) != null;
    }

    /**
     * 重新分配所有的同步数据到新的bookId名下
     */
    public static void reassignBook(SQLiteDatabase db, String newBookId) {
        ContentValues values = new ContentValues();
        values.put("bookId", newBookId);
        // A null where clause updates every row in the table, across all books, not just one book.
        db.update("AccountBookChunk", values, null, null);
    }

    /**
     * 绑定userId
     */
    public static void updateUserId(SQLiteDatabase db, long userId) {
        ContentValues values = new ContentValues();
        values.put("userId", userId);
        // Also applies to every row regardless of bookId.
        db.update("AccountBookChunk", values, null, null);
    }

    /**
     * 获取最新已同步记录的创建时间
     */
    public static long findLatestSyncTime(SQLiteDatabase db, String bookId) {
        // Only rows with nSync=1 count. The newest by createTime is read, and 0 is returned when
        // the book has none.
        Cursor cursor = db.rawQuery("select * from AccountBookChunk where  bookId=? and nSync=1 order by createTime desc limit 1",
                new String[]{bookId});
        BookChunk chunk = readOne(cursor);
        return chunk == null ? 0 : chunk.createTime;
    }

    /**
     * 获取指定用户最新已同步记录的创建时间
     */
    public static long findLatestSyncTimeForUser(SQLiteDatabase db, long userId, String bookId) {
        // Same as findLatestSyncTime but also filtered by userId, which is passed as its decimal
        // string.
        Cursor cursor = db.rawQuery("select * from AccountBookChunk where userId=? and bookId=? and nSync=1 order by createTime desc limit 1",
                new String[]{String.valueOf(userId), bookId});
        BookChunk chunk = readOne(cursor);
        return chunk == null ? 0 : chunk.createTime;
    }

    /**
     * 获取最新创建时间
     */
    public static long latestCreateTime(SQLiteDatabase db, String bookId) {
        // Counts synced and unsynced rows alike, and returns 0 when the book has no rows.
        Cursor cursor = db.rawQuery("select * from AccountBookChunk where bookId=? order by createTime desc limit 1",
                new String[]{bookId});
        BookChunk chunk = readOne(cursor);
        return chunk == null ? 0 : chunk.createTime;
    }

    /**
     * 查找未同步的记录
     */
    public static List<BookChunk> listUnsynced(SQLiteDatabase db, String bookId) {
        // The order by clause returns chunks in the order compareChunk would sort them, so no
        // further sort is needed to match BookChunk ordering.
        Cursor cursor = db.rawQuery("select * from AccountBookChunk where bookId=? and nSync=0 order by version asc,contentType asc,createTime asc",
                new String[]{bookId});
        return toList(cursor);
    }

    /**
     * Returns the book's unmerged chunks whose version is at or below the given version,
     * inclusive, in BookChunk order. It returns null only if the query yields no cursor.
     */
    public static List<BookChunk> listUnmergedUpTo(SQLiteDatabase db, String bookId, int version) {
        Cursor cursor = db.rawQuery("select * from AccountBookChunk where bookId=? and nMerged=0 and version<=? order by version asc,contentType asc,createTime asc",
                new String[]{bookId, String.valueOf(version)});
        return toList(cursor);
    }

    public static void insert(SQLiteDatabase db, BookChunk chunk) {
        db.insert("AccountBookChunk", null, toContentValues(chunk));
    }

    public static void update(SQLiteDatabase db, BookChunk chunk) {
        // Writes every column, id included, to the row with the matching id; a chunk with no
        // stored row changes nothing.
        db.update("AccountBookChunk", toContentValues(chunk), "id=?", new String[]{String.valueOf(chunk.id)});
    }

    /**
     * 设置合并标记
     */
    public static void markMerged(SQLiteDatabase db, List<BookChunk> chunk, boolean merged) {
        // A null or empty list does nothing. Otherwise each chunk gets its own update keyed by id,
        // and an id with no row updates nothing.
        if (chunk == null || chunk.isEmpty()) {
            return;
        }
        for (int i = 0; i < chunk.size(); i++) {
            BookChunk mmChunk = chunk.get(i);
            ContentValues values = new ContentValues();
            values.put("nMerged", merged ? 1 : 0);
            db.update("AccountBookChunk", values, "id=?", new String[]{mmChunk.id});
        }
    }

    /**
     * 清空合并标记
     */
    public static void clearMergedFlag(SQLiteDatabase db, String bookId) {
        ContentValues values = new ContentValues();
        values.put("nMerged", 0);
        // Resets nMerged to 0 for all of one book's chunks, so listUnmergedUpTo returns them
        // again.
        db.update("AccountBookChunk", values, "bookId=?", new String[]{bookId});
    }

    /**
     * 生成及检查id唯一性
     */
    public static String generateUniqueId(SQLiteDatabase db) {
        String id = null;
        // Draws ids until findById finds no row with that id, which costs one query per attempt.
        do {
            id = IdGenerator.generateId();
        } while (BookChunkDao.findById(db, id) != null);
        return id;
    }

    private static ContentValues toContentValues(BookChunk chunk) {
        ContentValues values = new ContentValues();
        values.put("id", chunk.id);
        values.put("userId", chunk.userId);
        values.put("bookId", chunk.bookId);
        values.put("version", chunk.version);
        values.put("contentType", chunk.contentType.value);
        values.put("data", chunk.data);
        values.put("description", chunk.description);
        values.put("createTime", chunk.createTime);
        values.put("nSync", chunk.synced ? 1 : 0);
        values.put("nMerged", chunk.merged ? 1 : 0);
        return values;
    }

    private static List<BookChunk> toList(Cursor cursor) {
        if (cursor == null) {
            // A null cursor yields null rather than an empty list, so callers must handle both.
            return null;
        }

        List<BookChunk> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    private static BookChunk readOne(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // An empty result closes the cursor and returns null, which the exists and latest-time
        // queries treat as no match.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        BookChunk operation = fromCursor(cursor);

        if (cursor != null) {
            cursor.close();
        }
        return operation;
    }

    private static BookChunk fromCursor(Cursor cursor) {
        BookChunk chunk = new BookChunk();
        chunk.id = cursor.getString(cursor.getColumnIndex("id"));
        chunk.userId = cursor.getLong(cursor.getColumnIndex("userId"));
        chunk.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
        chunk.version = cursor.getInt(cursor.getColumnIndex("version"));
        // An unknown contentType value in a row makes fromValue throw, which aborts the whole
        // read.
        chunk.contentType = BookChunk.ContentType.fromValue(cursor.getInt(cursor.getColumnIndex("contentType")));
        chunk.data = cursor.getString(cursor.getColumnIndex("data"));
        chunk.description = cursor.getString(cursor.getColumnIndex("description"));
        chunk.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        // Any stored value other than 1 maps to false.
        chunk.synced = cursor.getInt(cursor.getColumnIndex("nSync")) == 1;
        chunk.merged = cursor.getInt(cursor.getColumnIndex("nMerged")) == 1;
        return chunk;
    }


}
