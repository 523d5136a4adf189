/*
 * Describes one member of a shared account book: the member's role, who invited and granted them,
 * and key timestamps. It also holds copied display details of the book, member, inviter and
 * grantor. fromJson builds an instance from server JSON, BookMemberDao stores and reloads it, and
 * the name getters choose the text shown for each person.
 */
package bravevex.lonicera.accountbook.member;

import android.text.TextUtils;

import bravevex.lonicera.util2.JsonUtils;
import bravevex.lonicera.util2.RandomIdGenerator;
import bravevex.lonicera.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账本成员
 */
public class BookMember {

    public long id;

    public String bookId;

    public long memberId;

    public MemberRole role;

    public long inviterId;

    public long grantorId;

    public long createTime;

    public long acceptTime;

    public long expiredTime;


    public String bookName;

    public String bookLogoId;

    public String memberEmail;

    public String memberNickname;

    public String memberAvatarId;

    public String inviterEmail;

    public String inviterNickname;

    public String inviterAvatarId;

    public String grantorEmail;

    public String grantorNickname;

    public String grantorAvatarId;

    public long extra;

    /**
     * Time of the member's latest chunk commit in this book, looked up when the member list is shown; not stored.
     */
    public long lastCommitTime;

    /**
     * Throws JSONException only if the string is not a JSON object; the fields are then read by
     * the JSONObject overload.
     */
    public static BookMember fromJson(String jsonString) throws JSONException {
        JSONObject jo = new JSONObject(jsonString);
        return fromJson(jo);
    }

    public static BookMember fromJson(JSONObject jo) {
        BookMember m = new BookMember();

        // The local row id is random on each call and is not taken from the JSON, so parsing the
        // same member twice gives two different ids.
        m.id = RandomIdGenerator.nextId();
        m.bookId = JsonUtils.getJsonString(jo, "bookId");
        m.memberId = JsonUtils.getJsonLong(jo, "memberId");
        // An integer that matches no MemberRole throws IllegalArgumentException.
        m.role = MemberRole.fromValue(JsonUtils.getJsonInt(jo, "role"));
        m.inviterId = JsonUtils.getJsonLong(jo, "inviterId");
        m.grantorId = JsonUtils.getJsonLong(jo, "grantorId");
        m.createTime = JsonUtils.getJsonLong(jo, "createTime");
        m.acceptTime = JsonUtils.getJsonLong(jo, "acceptTime");
        m.expiredTime = JsonUtils.getJsonLong(jo, "expiredTime");

        // Display fields come from JSON keys with an e prefix, while the stored columns and fields
        // drop it.
        m.bookName = JsonUtils.getJsonString(jo, "eBookName");
        m.bookLogoId = JsonUtils.getJsonString(jo, "eBookLogoId");
        m.memberEmail = JsonUtils.getJsonString(jo, "eMemberEmail");
        m.memberNickname = JsonUtils.getJsonString(jo, "eMemberNickname");
        m.memberAvatarId = JsonUtils.getJsonString(jo, "eMemberAvatarId");
        m.inviterEmail = JsonUtils.getJsonString(jo, "eInviterEmail");
        m.inviterNickname = JsonUtils.getJsonString(jo, "eInviterNickname");
        m.inviterAvatarId = JsonUtils.getJsonString(jo, "eInviterAvatarId");
        m.grantorEmail = JsonUtils.getJsonString(jo, "eGrantorEmail");
        m.grantorNickname = JsonUtils.getJsonString(jo, "eGrantorNickname");
        m.grantorAvatarId = JsonUtils.getJsonString(jo, "eGrantorAvatarId");

        return m;
    }


    /**
     * Prefers the nickname. When the nickname is null or empty, it falls back to
     * StringUtils.getEmailAccount of the email. The member and grantor getters follow the same
     * rule.
     */
    public String getInviterName() {
        if (!TextUtils.isEmpty(inviterNickname)) {
            return inviterNickname;
        }
        return StringUtils.getEmailAccount(inviterEmail);
    }

    public String getMemberName() {
        if (!TextUtils.isEmpty(memberNickname)) {
            return memberNickname;
        }
        return StringUtils.getEmailAccount(memberEmail);
    }

    public String getGrantorName() {
        if (!TextUtils.isEmpty(grantorNickname)) {
            return grantorNickname;
        }
        return StringUtils.getEmailAccount(grantorEmail);
    }
}
