/*
 * Stores and reads attachment rows in the AttachFile table. Each row is tied to a target by
 * targetId and targetType and carries a file type, an optional fileId or local path, and a
 * visibility flag. Removal is mostly soft: the hide methods set visibility to INVISIBLE, and most
 * readers keep only VISIBLE rows. The public save and sync methods for transactions and recurring
 * plans first check the stat returned by JsonCacheDao.getStat for the default backup database.
 * They then pass their path lists to private helpers that cap the count at the account's maximum
 * image count, keeping the last paths of the list. Query cursors are turned into objects through
 * readFirst, readAll and readRow, which close the cursor once it has been read.
 */
package bravevex.lonicera.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.g.json.JsonCacheDao;
import bravevex.lonicera.g.json.StatInfo;
import bravevex.lonicera.model.AttachFile;
import bravevex.lonicera.model.RecurringPlan;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util2.RandomIdGenerator;
import bravevex.lonicera.util2.StringUtils;

public class AttachFileDao {

    /**
     * Appends rows for the transaction's imagePaths without hiding the ones already stored.
     * Nothing is written when transaction is null, or when the stat is null or not valid. Only the
     * last maxImageCount paths are used; see insertPaths.
     */
    public static void saveTransactionImages(LoniceraApplication context, SQLiteDatabase db, Transaction transaction) {
        if (transaction == null) {
            return;
        }
        StatInfo statInfo = JsonCacheDao.getStat(context.getDefaultBackupDatabase());
        if (statInfo != null && statInfo.isValid) {
            int maxImageCount = context.getAccount().getMaxImageCount();
            insertPaths(db, String.valueOf(transaction.id), AttachFile.TargetType.TRANSACTION,
                    AttachFile.FileType.IMAGE, transaction.imagePaths, maxImageCount);
        }
    }

    /**
     * Copies the visible images stored under the CYCLE_TRANSACTION target fromTransactionId, which
     * is the key that plan images are saved under. Each becomes a new TRANSACTION row for
     * toTransactionId, built by the AttachFile constructor that takes a source file. The source
     * rows are left as they are, and no count cap is applied here.
     */
    public static void copyTransactionFiles(SQLiteDatabase db, long fromTransactionId, long toTransactionId) {
        List<AttachFile> fromFiles = queryVisibleFiles(db, String.valueOf(fromTransactionId),
                AttachFile.TargetType.CYCLE_TRANSACTION, AttachFile.FileType.IMAGE);
        if (fromFiles == null || fromFiles.isEmpty()) {
            return;
        }

        for (int i = 0; i < fromFiles.size(); i++) {
            AttachFile fromFile = fromFiles.get(i);
            AttachFile toFile = new AttachFile(db, String.valueOf(toTransactionId), AttachFile.TargetType.TRANSACTION,
                    fromFile);
            insert(db, toFile);
        }
    }

    /**
     * Makes the plan's visible images match plan.imagePaths; see syncImagePaths. A null or empty
     * list hides all of them, whereas the save methods do nothing on an empty list.
     */
    public static void syncCycleTransactionImages(LoniceraApplication context, SQLiteDatabase db, RecurringPlan plan) {
        if (plan == null) {
            return;
        }
        StatInfo statInfo = JsonCacheDao.getStat(context.getDefaultBackupDatabase());
        if (statInfo != null && statInfo.isValid) {
            int maxImageCount = context.getAccount().getMaxImageCount();
            syncImagePaths(db, String.valueOf(plan.id), AttachFile.TargetType.CYCLE_TRANSACTION,
                    AttachFile.FileType.IMAGE, plan.imagePaths, maxImageCount);
        }
    }

    /**
     * True when at least one visible image row exists for the transaction.
     */
    public static boolean hasTransactionFiles(SQLiteDatabase db, long transactionId) {
        return hasVisibleFiles(db, String.valueOf(transactionId), AttachFile.TargetType.TRANSACTION,
                AttachFile.FileType.IMAGE);
    }

    /**
     * The row id is the one held by attachFile, since toContentValues writes it; generateUniqueId
     * can supply an id that is not yet in the table.
     */
    public static void insert(SQLiteDatabase db, AttachFile attachFile) {
        db.insert("AttachFile", null, toContentValues(attachFile));
    }

    /**
     * Rewrites every mapped column of the row with this id, so whatever the object holds replaces
     * the stored values.
     */
    public static void update(SQLiteDatabase db, AttachFile attachFile) {
        db.update("AttachFile", toContentValues(attachFile), "id=?",
                new String[]{String.valueOf(attachFile.id)});
    }

    /**
     * Removes the row outright, unlike the hide methods, which only change visibility.
     */
    public static void delete(SQLiteDatabase db, long id) {
        db.delete("AttachFile", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns null when no row has this id.
     */
    public static AttachFile getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("AttachFile", null, "id=?",
                new String[]{String.valueOf(id)}, null, null, null);
        return readFirst(cursor);
    }

    /**
     * True if any visible row has this refId. getLocalPaths uses it to keep an invisible file's
     * path while a visible row still points at that file.
     */
    public static boolean hasRefFiles(SQLiteDatabase db, long refId) {
        Cursor cursor = db.query("AttachFile", null, "refId=? and visibility=?",
                new String[]{String.valueOf(refId), String.valueOf(Visibility.VISIBLE.code)},
                null, null, null, "1");
        return readFirst(cursor) != null;
    }

    /**
     * Draws random ids until getById finds no row for one, at the cost of one query per attempt.
     * The id is only checked at call time and is not reserved until a row is inserted with it.
     */
    public static long generateUniqueId(SQLiteDatabase db) {
        while (true) {
            long id = RandomIdGenerator.nextId();
            AttachFile existing = getById(db, id);
            if (existing == null) {
                return id;
            }
        }
    }

    /**
     * Returns an empty list when no visible rows exist.
     */
    public static List<AttachFile> getVisibleFiles(SQLiteDatabase db) {
        Cursor cursor = db.query("AttachFile", null, "visibility=?", new String[]{String.valueOf(Visibility.VISIBLE.code)},
                null, null, null);
        return readAll(cursor);
    }

    public static List<AttachFile> getInvisibleFiles(SQLiteDatabase db) {
        Cursor cursor = db.query("AttachFile", null, "visibility=?", new String[]{String.valueOf(Visibility.INVISIBLE.code)},
                null, null, null);
        return readAll(cursor);
    }

    /**
     * Includes both visibility states, which getLocalPaths depends on to find invisible files that
     * are still referenced.
     */
    public static List<AttachFile> getAll(SQLiteDatabase db) {
        Cursor cursor = db.query("AttachFile", null, null, null, null, null, null);
        return readAll(cursor);
    }

    /**
     * Splits the ids into chunks of at most 1000 so each UPDATE's IN list stays bounded. For
     * example, 2500 ids run as indices 0–999, 1000–1999 and 2000–2499, each passed as a subList
     * view.
     */
    public static void hideByTargetIdsBatched(SQLiteDatabase db, List<Long> targetIds) {
        if (targetIds == null || targetIds.isEmpty()) {
            return;
        }
        final int BATCH_SIZE = 1000;
        if (targetIds.size() <= BATCH_SIZE) {
            hideByTargetIds(db, targetIds);
        } else {
            for (int i = 0; i < targetIds.size(); i = i + BATCH_SIZE) {
                hideByTargetIds(db, targetIds.subList(i, Math.min(i + BATCH_SIZE, targetIds.size())));
            }
        }
    }

    /**
     * Hides every file of every type for the target.
     */
    public static void hideByTarget(SQLiteDatabase db, String targetId, AttachFile.TargetType targetType) {
        ContentValues values = new ContentValues();
        values.put("visibility", Visibility.INVISIBLE.code);
        db.update("AttachFile", values, "targetId=? and targetType=?",
                new String[]{targetId, String.valueOf(targetType.code)});
    }

    /**
     * Hides only rows whose targetType is TRANSACTION. The ids are joined by
     * StringUtils.joinQuoted into the IN clause of one statement.
     */
    public static void hideByTargetIds(SQLiteDatabase db, List<Long> targetIds) {
        if (targetIds == null || targetIds.isEmpty()) {
            return;
        }
        String idsStr = StringUtils.joinQuoted(targetIds, ",");
        db.execSQL("update AttachFile set visibility=" + Visibility.INVISIBLE.code
                + " where targetId in (" + idsStr + ")"
                + " and targetType=" + AttachFile.TargetType.TRANSACTION.code);
    }

    /**
     * Matches the value against either fileId or nLocalPath, because getFilePaths returns a row's
     * local path when it has one and its fileId otherwise. Every matching row of the target is
     * hidden.
     */
    public static void hideFile(SQLiteDatabase db, String targetId, AttachFile.TargetType targetType,
                                AttachFile.FileType fileType, String fileIdOrLocalPath) {
        ContentValues values = new ContentValues();
        values.put("visibility", Visibility.INVISIBLE.code);
        db.update("AttachFile", values,
                "targetId=? and targetType=? and fileType=? and (fileId=? or nLocalPath=?)",
                new String[]{targetId, String.valueOf(targetType.code), String.valueOf(fileType.code),
                        fileIdOrLocalPath, fileIdOrLocalPath});
    }

    /**
     * syncImagePaths calls this when the new path list is empty.
     */
    public static void hideFilesByType(SQLiteDatabase db, String targetId, AttachFile.TargetType targetType,
                                       AttachFile.FileType fileType) {
        ContentValues values = new ContentValues();
        values.put("visibility", Visibility.INVISIBLE.code);
        db.update("AttachFile", values,
                "targetId=? and targetType=? and fileType=?",
                new String[]{targetId, String.valueOf(targetType.code), String.valueOf(fileType.code)});
    }

    public static void updateVisibility(SQLiteDatabase db, long id, Visibility visibility) {
        ContentValues values = new ContentValues();
        values.put("visibility", visibility.code);
        db.update("AttachFile", values, "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Enums are stored by their code and localPath goes to the nLocalPath column. readRow does the
     * reverse mapping, so the two must be changed together.
     */
    private static ContentValues toContentValues(AttachFile file) {
        ContentValues values = new ContentValues();
        values.put("id", file.id);
        values.put("targetId", file.targetId);
        values.put("targetType", file.targetType.code);
        values.put("fileId", file.fileId);
        values.put("fileType", file.fileType.code);
        values.put("refId", file.refId);
        values.put("visibility", file.visibility.code);
        values.put("createTime", file.createTime);
        values.put("nLocalPath", file.localPath);
        return values;
    }

    /**
     * Replaces rather than appends: older visible images are hidden to make room, so the visible
     * total stays within maxImageCount; see replaceImagePaths. A null or empty list leaves the
     * existing images untouched.
     */
    public static void saveTransactionImageList(LoniceraApplication context, SQLiteDatabase db, long transactionId, List<String> imagePaths) {
        StatInfo statInfo = JsonCacheDao.getStat(context.getDefaultBackupDatabase());
        if (statInfo != null && statInfo.isValid) {
            int maxImageCount = context.getAccount().getMaxImageCount();
            replaceImagePaths(db, String.valueOf(transactionId), AttachFile.TargetType.TRANSACTION,
                    imagePaths, AttachFile.FileType.IMAGE, maxImageCount);
        }
    }

    /**
     * Works like saveTransactionImages but on the plan's CYCLE_TRANSACTION target. It appends
     * without hiding, unlike syncCycleTransactionImages.
     */
    public static void saveCycleTransactionImages(LoniceraApplication context, SQLiteDatabase db, RecurringPlan plan) {
        if (plan == null) {
            return;
        }
        StatInfo statInfo = JsonCacheDao.getStat(context.getDefaultBackupDatabase());
        if (statInfo != null && statInfo.isValid) {
            int maxImageCount = context.getAccount().getMaxImageCount();
            insertPaths(db, String.valueOf(plan.id), AttachFile.TargetType.CYCLE_TRANSACTION,
                    AttachFile.FileType.IMAGE, plan.imagePaths, maxImageCount);
        }
    }

    /**
     * Collects the paths of rows with no fileId, a refId that is not positive and a non-empty
     * local path. An invisible row of that kind is skipped unless a visible row still refers to it
     * by refId. Each invisible candidate costs one extra query. Returns null, not an empty list,
     * when the table has no rows.
     */
    public static List<String> getLocalPaths(SQLiteDatabase db) {
        List<AttachFile> attachFileList = getAll(db);
        if (attachFileList == null || attachFileList.isEmpty()) {
            return null;
        }
        List<String> localPaths = new ArrayList<>();
        for (int i = 0; i < attachFileList.size(); i++) {
            AttachFile t = attachFileList.get(i);
            if (TextUtils.isEmpty(t.fileId) && t.refId <= 0 && !TextUtils.isEmpty(t.localPath)) {
                if (t.visibility == Visibility.INVISIBLE && !hasRefFiles(db, t.id)) {
                    continue;
                }
                localPaths.add(t.localPath);
            }
        }
        return localPaths;
    }

    /**
     * Returns null when the target has no visible files of this type, so callers must check for
     * it. For each row the local path wins over fileId, and rows with neither are dropped, so the
     * result can be empty but not null.
     */
    public static ArrayList<String> getFilePaths(SQLiteDatabase db, String targetId, AttachFile.TargetType targetType,
                                                 AttachFile.FileType fileType) {
        List<AttachFile> images = queryVisibleFiles(db, targetId, targetType, fileType);
        if (images == null || images.isEmpty()) {
            return null;
        }
        ArrayList<String> imagePaths = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            AttachFile t = images.get(i);
            if (!TextUtils.isEmpty(t.localPath)) {
                imagePaths.add(t.localPath);
            } else if (!TextUtils.isEmpty(t.fileId)) {
                imagePaths.add(t.fileId);
            }
        }
        return imagePaths;
    }

    private static void replaceImagePaths(SQLiteDatabase db, String targetId, AttachFile.TargetType targetType,
                                          List<String> imagePaths, AttachFile.FileType fileType, int maxCount) {
        if (imagePaths == null || imagePaths.isEmpty()) {
            return;
        }

        List<AttachFile> existingImages = queryVisibleFiles(db, targetId, targetType, fileType);

        // 可保留的旧图片数量
        int maxLocalCount = maxCount - imagePaths.size();
        // When more new paths arrive than maxCount, maxCount minus their number is negative.
        // Clamping it to zero makes the hide loop below stop at the list's size instead of running
        // past its end; all old images are then hidden.
        if (maxLocalCount < 0) {
            maxLocalCount = 0;
        }

        // 隐藏较早的旧图片，使可见图片总数不超过上限
        if (existingImages != null && !existingImages.isEmpty()) {
            // Hides existingImages.size() minus maxLocalCount rows, starting at index 0 in the
            // order the query returned them. For example, with maxCount 9, 4 new paths and 7
            // visible rows, maxLocalCount is 5, so indices 0 and 1 are hidden, and 5 + 4 = 9 rows
            // end up visible.
            for (int i = 0; i < existingImages.size() - maxLocalCount; i++) {
                AttachFile old = existingImages.get(i);
                updateVisibility(db, old.id, Visibility.INVISIBLE);
            }
        }

        // 添加最新的图片
        int addCount = Math.min(maxCount, imagePaths.size());
        // Inserts only the last addCount paths. With 12 new paths and maxCount 9, indices 3
        // through 11 are inserted and the first three are dropped.
        for (int i = imagePaths.size() - addCount; i < imagePaths.size(); i++) {
            String path = imagePaths.get(i);
            AttachFile attachFile = new AttachFile(db, targetId, targetType, null, fileType);
            attachFile.localPath = path;
            insert(db, attachFile);
        }
    }

    /**
     * Reconciles stored and new paths: paths present in both stay, new ones are inserted and
     * stored ones no longer listed are hidden. Only the last min(maxCount, size) new paths are
     * considered. For example, stored [a,b,c] and new [b,c,d] with maxCount 9 keep b and c, insert
     * d and hide a. With maxCount 2, new [a,b,c] and stored [a], a is hidden and b and c are
     * inserted.
     */
    private static void syncImagePaths(SQLiteDatabase db, String targetId, AttachFile.TargetType targetType,
                                       AttachFile.FileType fileType, List<String> newPaths, int maxCount) {
        if (newPaths == null || newPaths.isEmpty()) {
            hideFilesByType(db, targetId, targetType, fileType);
            return;
        }

        List<String> oldPaths = getFilePaths(db, targetId, targetType, fileType);

        int maxLocalCount = Math.min(maxCount, newPaths.size());
        for (int i = newPaths.size() - maxLocalCount; i < newPaths.size(); i++) {
            String newPath = newPaths.get(i);
            // remove(Object) drops one occurrence, so what is left after the loop is exactly the
            // stored paths that were not matched. A path listed twice in the new list but stored
            // once is inserted again for its second occurrence.
            if (oldPaths != null && oldPaths.contains(newPath)) {
                oldPaths.remove(newPath);
                continue;
            }
            AttachFile exist = new AttachFile(db, targetId, targetType, null, fileType);
            exist.localPath = newPath;
            insert(db, exist);
        }

        // oldPaths is null when the target had no visible rows, in which case nothing is hidden.
        if (oldPaths != null && !oldPaths.isEmpty()) {
            for (int i = 0; i < oldPaths.size(); i++) {
                String oldPath = oldPaths.get(i);
                hideFile(db, targetId, targetType, fileType, oldPath);
            }
        }
    }

    /**
     * Appends the last min(maxCount, size) paths as new rows with only the local path set.
     * Existing rows of the target are neither read nor hidden.
     */
    private static void insertPaths(SQLiteDatabase db, String targetId, AttachFile.TargetType targetType,
                                    AttachFile.FileType fileType, List<String> paths, int maxCount) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        int addCount = Math.min(maxCount, paths.size());
        for (int i = paths.size() - addCount; i < paths.size(); i++) {
            String path = paths.get(i);
            AttachFile attachFile = new AttachFile(db, targetId, targetType, null, fileType);
            attachFile.localPath = path;
            insert(db, attachFile);
        }
    }

    /**
     * Returns every visible row of one target and file type, with no ORDER BY.
     */
    private static List<AttachFile> queryVisibleFiles(SQLiteDatabase db, String targetId,
                                                      AttachFile.TargetType targetType, AttachFile.FileType fileType) {
        Cursor cursor = db.query("AttachFile", null,
                "targetId=? and targetType=? and fileType=? and visibility=?",
                new String[]{targetId, String.valueOf(targetType.code), String.valueOf(fileType.code),
                        String.valueOf(Visibility.VISIBLE.code)},
                null, null, null);
        return readAll(cursor);
    }

    public static boolean hasVisibleFiles(SQLiteDatabase db, String targetId,
                                          AttachFile.TargetType targetType, AttachFile.FileType fileType) {
        Cursor cursor = db.query("AttachFile", null,
                "targetId=? and targetType=? and fileType=? and visibility=?",
                new String[]{targetId, String.valueOf(targetType.code), String.valueOf(fileType.code),
                        String.valueOf(Visibility.VISIBLE.code)},
                null, null, null, "1");
        return readFirst(cursor) != null;
    }

    /**
     * Reads only the first row and closes the cursor in both outcomes. Returns null when there is
     * no cursor or no row.
     */
    private static AttachFile readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        AttachFile attachFile = readRow(cursor);
        cursor.close();
        return attachFile;
    }

    /**
     * Returns an empty list when there are no rows, and null only when the cursor itself is null.
     */
    private static List<AttachFile> readAll(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        List<AttachFile> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(readRow(cursor));
        }
        cursor.close();
        return result;
    }

    /**
     * Looks up each column by name, so the query must select all of these columns; every caller
     * here passes a null projection, which selects them all. Stored codes are turned back into
     * enums through each enum's fromCode.
     */
    private static AttachFile readRow(Cursor cursor) {
        AttachFile attachFile = new AttachFile();
        attachFile.id = cursor.getLong(cursor.getColumnIndex("id"));
        attachFile.targetId = cursor.getString(cursor.getColumnIndex("targetId"));
        attachFile.targetType = AttachFile.TargetType.fromCode(cursor.getInt(cursor.getColumnIndex("targetType")));
        attachFile.fileId = cursor.getString(cursor.getColumnIndex("fileId"));
        attachFile.fileType = AttachFile.FileType.fromCode(cursor.getInt(cursor.getColumnIndex("fileType")));
        attachFile.refId = cursor.getLong(cursor.getColumnIndex("refId"));
        attachFile.visibility = Visibility.fromCode(cursor.getInt(cursor.getColumnIndex("visibility")));
        attachFile.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        attachFile.localPath = cursor.getString(cursor.getColumnIndex("nLocalPath"));
        return attachFile;
    }
}
