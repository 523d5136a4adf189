/*
 * Creates the SQLite file holding the AccountBookMember table at schema version 1. onCreate builds
 * the table with one column per stored BookMember field. onUpgrade only logs, so a later version
 * change needs its schema steps added there.
 */
package bravevex.lonicera.accountbook.member;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import bravevex.lonicera.util2.VersionedDatabaseHelper;

public class BookMemberDbHelper extends VersionedDatabaseHelper {

    private final static String TAG = "c";

    public BookMemberDbHelper(File file) {
        // Schema version 1; the file and version are handed to VersionedDatabaseHelper.
        super(file, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

    private void createTable(SQLiteDatabase db) {
        // The id column is declared long rather than INTEGER, so SQLite does not make it an alias
        // of the rowid and its value comes from BookMember.id. IF NOT EXISTS leaves an existing
        // table unchanged.
        db.execSQL("CREATE TABLE IF NOT EXISTS AccountBookMember("
                +
                "id                       long   primary  key," +
                "bookId                   text," +
                "memberId                 long," +
                "role                     integer," +
                "inviterId      \t        long," +
                "grantorId      \t        long," +
                "createTime               long," +
                "acceptTime               long," +
                "expiredTime              long," +
                "bookName                 text," +
                "bookLogoId               text," +
                "memberEmail      \t    text," +
                "memberNickname      \t    text," +
                "memberAvatarId      \t    text," +
                "inviterEmail      \t    text," +
                "inviterNickname      \ttext," +
                "inviterAvatarId      \ttext," +
                "grantorEmail      \t    text," +
                "grantorNickname      \ttext," +
                "grantorAvatarId      \ttext" +
                ");");
    }

}
