/*
 * Maps a user id, and for some files a chunk name, to database file locations under the app's
 * database directory, creating folders as they are asked for. Every path goes through getBookDir,
 * which picks a per-user folder. Chunk-scoped files add a subfolder named after the chunk through
 * getChunkDir. The main, member, message and user-cache databases sit directly in the user folder;
 * the work, backup, temp and chunk databases sit in a chunk folder. moveAccountBookChunk relocates
 * a whole chunk folder.
 */
package bravevex.lonicera.data;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import bravevex.lonicera.util2.FileUtils;

public class AccountBookFiles {

    /**
     * getDatabasePath only builds a path, so taking the parent of the "test" entry yields the
     * platform's databases directory without touching any file named "test".
     */
    private static File getDatabaseRoot(Context context) {
        return context.getDatabasePath("test").getParentFile();
    }

    public static File getAccountBookFile(Context context, long userId) {
        File bookDir = getBookDir(context, userId);
        return new File(bookDir, "account_book.db");
    }

    public static File getAccountBookChunkFile(Context context, long userId, String chunkName) {
        File chunkDir = getChunkDir(context, userId, chunkName);
        return new File(chunkDir, "account_book_chunk.db");
    }

    /**
     * The chunk is copied and then the source is deleted, rather than renamed. If the copy throws,
     * the delete is skipped, the source stays in place and the IOException is rethrown unchecked.
     * getChunkDir has already created both folders before the copy starts.
     */
    public static void moveAccountBookChunk(Context context, long userId, String fromChunkName, String toChunkName) {
        try {
            File fromChunkDir = getChunkDir(context, userId, fromChunkName);
            File toChunkDir = getChunkDir(context, userId, toChunkName);
            FileUtils.copyDirectory(fromChunkDir, toChunkDir);
            FileUtils.deleteRecursively(fromChunkDir);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static File getMemberDbFile(Context context, long userId) {
        File bookDir = getBookDir(context, userId);
        return new File(bookDir, "account_book_member.db");
    }

    public static File getWorkDbFile(Context context, long userId, String chunkName) {
        File chunkDir = getChunkDir(context, userId, chunkName);
        return new File(chunkDir, "account_book_work.db");
    }

    public static File getMessageDbFile(Context context, long userId) {
        File bookDir = getBookDir(context, userId);
        return new File(bookDir, "message.db");
    }

    public static File getWorkBackupFile(Context context, long userId, String chunkName) {
        File chunkDir = getChunkDir(context, userId, chunkName);
        return new File(chunkDir, "account_book_work.db-backup");
    }


    public static File getUserCacheDbFile(Context context, long userId) {
        File bookDir = getBookDir(context, userId);
        return new File(bookDir, "user_cache.db");
    }

    public static File getTempDbFile(Context context, long userId, String chunkName) {
        File chunkDir = getChunkDir(context, userId, chunkName);
        return new File(chunkDir, "account_book_temp.db");
    }

    private static File getBookDir(Context context, long userId) {
        File bookDir;
        // Any id of zero or below shares one "default" folder; for example, userId 42 gives
        // <databases>/42 and userId -1 gives <databases>/default.
        if (userId > 0) {
            bookDir = new File(getDatabaseRoot(context), String.valueOf(userId));
        } else {
            bookDir = new File(getDatabaseRoot(context), "default");
        }
        // The result of mkdirs is ignored, so a failure to create the folder only shows up when a
        // caller opens a file inside it.
        if (!bookDir.exists()) {
            bookDir.mkdirs();
        }
        return bookDir;
    }

    public static File getChunkDir(Context context, long userId, String chunkName) {
        File bookDir = getBookDir(context, userId);
        // String.valueOf turns a null chunkName into "null", so a null chunk maps to a folder
        // literally named "null".
        File chunkDir = new File(bookDir, String.valueOf(chunkName));
        if (!chunkDir.exists()) {
            chunkDir.mkdirs();
        }
        return chunkDir;
    }
}
