/*
 * Reads and writes BookMember rows in the AccountBookMember table through static methods that each
 * take an open SQLiteDatabase. Lookups and updates address a member by the pair of bookId and
 * memberId, while deleteById uses the local id column. Query cursors go through readOne or toList,
 * which map rows with fromCursor and close the cursor. Writes build their columns in
 * toContentValues.
 */
package bravevex.lonicera.accountbook.member;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class BookMemberDao {

    private static final String TABLE = "AccountBookMember";

    private static final String WHERE_BY_ID = "id=?";

    private static final String WHERE_BY_BOOK_ID_AND_MEMBER_ID = "bookId=? and memberId=?";

    private static final String WHERE_BY_BOOK_ID = "bookId=?";

    public static BookMember find(SQLiteDatabase db, String bookId, long memberId) {
        // Returns the first matching row, or null when the member is not in the book.
        Cursor cursor = db.query(TABLE, null, WHERE_BY_BOOK_ID_AND_MEMBER_ID,
                new String[]{String.valueOf(bookId), String.valueOf(memberId)}, null, null, null);
        BookMember member = readOne(cursor);
        return member;
    }

    public static void deleteById(SQLiteDatabase db, long id) {
        // Keyed by the local id set in BookMember.fromJson, not by memberId.
        db.delete(TABLE, WHERE_BY_ID, new String[]{String.valueOf(id)});
    }

    public static void deleteByBookId(SQLiteDatabase db, String bookId) {
        // Removes all members of one book at once.
        db.delete(TABLE, WHERE_BY_BOOK_ID, new String[]{String.valueOf(bookId)});
    }

    public static void insertAll(SQLiteDatabase db, List<BookMember> members) {
        // A null list inserts nothing; otherwise each member is inserted in a separate call.
        for (int i = 0; members != null && i < members.size(); i++) {
            insert(db, members.get(i));
        }
    }

    public static void insert(SQLiteDatabase db, BookMember member) {
        db.insert(TABLE, null, toContentValues(member));
    }

    public static List<BookMember> listByBookId(SQLiteDatabase db, String bookId) {
        // Members come back in ascending acceptTime.
        Cursor cursor = db.query(TABLE, null, WHERE_BY_BOOK_ID,
                new String[]{bookId}, null, null, "acceptTime asc");
        return toList(cursor);
    }

    /**
     * Matches by bookId and memberId and rewrites every column, id included, with the member's
     * current values.
     */
    public static void update(SQLiteDatabase db, BookMember member) {
        db.update(TABLE, toContentValues(member), WHERE_BY_BOOK_ID_AND_MEMBER_ID,
                new String[]{String.valueOf(member.bookId), String.valueOf(member.memberId)});
    }

    public static int countByBookId(SQLiteDatabase db, String bookId) {
        // Reads the aliased count column; a null cursor or a missing row gives 0.
        Cursor cursor = db.rawQuery("select count(*) as count from " + TABLE + " where " + WHERE_BY_BOOK_ID,
                new String[]{bookId});
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }

        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    private static ContentValues toContentValues(BookMember m) {
        ContentValues values = new ContentValues();
        values.put("id", m.id);
        values.put("bookId", m.bookId);
        values.put("memberId", m.memberId);
        // Stores the role's numeric value, which fromCursor turns back into a role through
        // MemberRole.fromValue.
        values.put("role", m.role.value);
        values.put("inviterId", m.inviterId);
        values.put("grantorId", m.grantorId);
        values.put("createTime", m.createTime);
        values.put("acceptTime", m.acceptTime);
        values.put("expiredTime", m.expiredTime);

        values.put("bookName", m.bookName);
        values.put("bookLogoId", m.bookLogoId);
        values.put("memberEmail", m.memberEmail);
        values.put("memberNickname", m.memberNickname);
        values.put("memberAvatarId", m.memberAvatarId);
        values.put("inviterEmail", m.inviterEmail);
        values.put("inviterNickname", m.inviterNickname);
        values.put("inviterAvatarId", m.inviterAvatarId);
        values.put("grantorEmail", m.grantorEmail);
        values.put("grantorNickname", m.grantorNickname);
        values.put("grantorAvatarId", m.grantorAvatarId);
        return values;
    }

    private static List<BookMember> toList(Cursor cursor) {
        if (cursor == null) {
            // A null cursor yields null, while a query with no rows yields an empty list.
            return null;
        }

        List<BookMember> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(fromCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    private static BookMember readOne(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // With no row, the cursor is closed and null returned.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }

        BookMember member = fromCursor(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return member;
    }

    private static BookMember fromCursor(Cursor cursor) {
        BookMember m = new BookMember();
        m.id = cursor.getLong(cursor.getColumnIndex("id"));
        m.bookId = cursor.getString(cursor.getColumnIndex("bookId"));
        m.memberId = cursor.getLong(cursor.getColumnIndex("memberId"));
        // A stored role value outside the three MemberRole values throws IllegalArgumentException.
        m.role = MemberRole.fromValue(cursor.getInt(cursor.getColumnIndex("role")));
        m.inviterId = cursor.getLong(cursor.getColumnIndex("inviterId"));
        m.grantorId = cursor.getLong(cursor.getColumnIndex("grantorId"));
        m.createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
        m.acceptTime = cursor.getLong(cursor.getColumnIndex("acceptTime"));
        m.expiredTime = cursor.getLong(cursor.getColumnIndex("expiredTime"));
        m.bookName = cursor.getString(cursor.getColumnIndex("bookName"));
        m.bookLogoId = cursor.getString(cursor.getColumnIndex("bookLogoId"));
        m.memberEmail = cursor.getString(cursor.getColumnIndex("memberEmail"));
        m.memberNickname = cursor.getString(cursor.getColumnIndex("memberNickname"));
        m.memberAvatarId = cursor.getString(cursor.getColumnIndex("memberAvatarId"));
        m.inviterEmail = cursor.getString(cursor.getColumnIndex("inviterEmail"));
        m.inviterNickname = cursor.getString(cursor.getColumnIndex("inviterNickname"));
        m.inviterAvatarId = cursor.getString(cursor.getColumnIndex("inviterAvatarId"));
        m.grantorEmail = cursor.getString(cursor.getColumnIndex("grantorEmail"));
        m.grantorNickname = cursor.getString(cursor.getColumnIndex("grantorNickname"));
        m.grantorAvatarId = cursor.getString(cursor.getColumnIndex("grantorAvatarId"));
        return m;
    }

}
