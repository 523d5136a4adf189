/*
 * Lists the members of one account book. encryptValue puts the book id under bookId. parseContent
 * hands off to parseMembers, which reads the member array from a JSON object body and builds each
 * entry with BookMember.fromJson, in server order.
 */
package bravevex.lonicera.member;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.api.UserRequest;
import bravevex.lonicera.accountbook.member.BookMember;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAccountBookMembersRequest extends UserRequest<List<BookMember>> {

    private static final String ACCOUNT_BOOK_MEMBERS = "AccountBookMembers";

    @Override
    public String getPath() {
        return "/account_book_member/members";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public List<BookMember> parseContent(int responseCode, Object content) throws JSONException {
        return parseMembers(responseCode, content);
    }

    public List<BookMember> parseMembers(int responseCode, Object content) throws JSONException {
        // Failure, meaning a code other than 200 or a body that is not a JSONObject, gives null
        // rather than an empty list.
        if (responseCode != 200 || content == null || !(content instanceof JSONObject)) {
            return null;
        }
        JSONObject contentJson = (JSONObject) content;
        // The key starts with a capital letter, unlike accountBooks in GetAccountBooksRequest. has
        // is case-sensitive, so this must match the response exactly or every call returns null.
        if (!contentJson.has(ACCOUNT_BOOK_MEMBERS)) {
            return null;
        }
        JSONArray memberList = contentJson.getJSONArray(ACCOUNT_BOOK_MEMBERS);
        List<BookMember> members = new ArrayList<>();
        for (int i = 0; i < memberList.length(); i++) {
            // getJSONObject throws JSONException for a non-object element, and that exception
            // propagates out of parseContent.
            members.add(BookMember.fromJson(memberList.getJSONObject(i)));
        }
        return members;
    }

    public void encryptValue(String bookId) {
        putParam("bookId", bookId);
    }
}
