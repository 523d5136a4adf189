package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.BackendServer.Params;
import server.BackendServer.Refusal;

/**
 * Account books, their members and invitations, and their chunks on the backend replacement
 * server. The owner counts as a manager; managers edit, delete, clear the book and manage members,
 * members and managers commit chunks, everyone in the book reads. Member events reach the user
 * they concern through {@link Pushes}.
 */
class Books {

    static final int OBSERVER = 8;
    static final int MEMBER = 16;
    static final int MANAGER = 32;
    /** People a book holds, owner included, while its owner has no membership (none is granted). */
    static final int MEMBER_LIMIT = 2;
    static final long INVITATION_MILLIS = 7L * 24 * 3600 * 1000;

    private final Accounts accounts;
    private final Pushes pushes;
    private final Map<String, JSONObject> books = new LinkedHashMap<>();
    /** Member rows (BookMember JSON) by book id, then member user id; the owner has none. */
    private final Map<String, Map<Long, JSONObject>> members = new HashMap<>();
    /** Open invitations by book id, then invitee user id. */
    private final Map<String, Map<Long, JSONObject>> invitations = new HashMap<>();
    /** Chunks by book id in createTime order, and by chunk id. */
    private final Map<String, List<JSONObject>> bookChunks = new HashMap<>();
    private final Map<String, JSONObject> chunks = new HashMap<>();

    Books(Accounts accounts, Pushes pushes) {
        this.accounts = accounts;
        this.pushes = pushes;
    }

    private static <V> Map<Long, V> of(Map<String, Map<Long, V>> map, String bookId) {
        Map<Long, V> rows = map.get(bookId);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            map.put(bookId, rows);
        }
        return rows;
    }

    private List<JSONObject> chunksOf(String bookId) {
        List<JSONObject> list = bookChunks.get(bookId);
        if (list == null) {
            list = new ArrayList<>();
            bookChunks.put(bookId, list);
        }
        return list;
    }

    /** The book named by the parameter, or 8402. */
    private JSONObject book(Params params, String key) {
        JSONObject book = books.get(params.get(key));
        if (book == null) {
            throw new Refusal(8402);
        }
        return book;
    }

    private int role(JSONObject book, long userId) {
        if (book.optLong("userId") == userId) {
            return MANAGER;
        }
        JSONObject row = of(members, book.optString("id")).get(userId);
        return row == null ? 0 : row.optInt("role");
    }

    private void require(JSONObject book, long userId, int role) {
        if (role(book, userId) < role) {
            throw new Refusal(403);
        }
    }

    private static int checkedRole(int role) {
        if (role != OBSERVER && role != MEMBER && role != MANAGER) {
            throw new Refusal(403);
        }
        return role;
    }

    private static JSONObject row(String bookId, long memberId, int role, long inviterId, long grantorId,
                                  long createTime, long acceptTime, long expiredTime) throws JSONException {
        return new JSONObject().put("bookId", bookId).put("memberId", memberId).put("role", role)
                .put("inviterId", inviterId).put("grantorId", grantorId).put("createTime", createTime)
                .put("acceptTime", acceptTime).put("expiredTime", expiredTime);
    }

    private static JSONObject ownerRow(JSONObject book) throws JSONException {
        long created = book.optLong("createTime");
        return row(book.getString("id"), book.getLong("userId"), MANAGER, 0, 0, created, created, 0);
    }

    /** A member row with the display fields (e-prefixed) of the book and the people it names. */
    private JSONObject describe(JSONObject book, JSONObject row) throws JSONException {
        JSONObject json = new JSONObject(row.toString())
                .put("eBookName", book.optString("name")).put("eBookLogoId", book.optString("logoId"));
        String[][] people = {{"Member", "memberId"}, {"Inviter", "inviterId"}, {"Grantor", "grantorId"}};
        for (String[] person : people) {
            Accounts.User user = accounts.find(row.optLong(person[1]));
            if (user != null) {
                json.put("e" + person[0] + "Email", user.email)
                        .put("e" + person[0] + "Nickname", user.profile.optString("nickname"))
                        .put("e" + person[0] + "AvatarId", user.profile.optString("avatarId"));
            }
        }
        return json;
    }

    private int headCount(String bookId) {
        return 1 + of(members, bookId).size();
    }

    /** Keys the app reads with getString come back even when the app left them out. */
    private static JSONObject withDefaults(JSONObject book) throws JSONException {
        if (!book.has("description")) {
            book.put("description", "");
        }
        if (!book.has("currencyCode")) {
            book.put("currencyCode", "");
        }
        return book;
    }

    JSONObject add(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = new JSONObject(params.get("book"));
        JSONObject stored = books.get(book.getString("id"));
        if (stored != null) {
            // The same owner sending the same id again is a resent request.
            if (stored.getLong("userId") != user.id) {
                throw new Refusal(451);
            }
            return new JSONObject();
        }
        books.put(book.getString("id"), withDefaults(book.put("userId", user.id)));
        return new JSONObject();
    }

    JSONObject update(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = new JSONObject(params.get("book"));
        JSONObject stored = books.get(book.getString("id"));
        if (stored == null) {
            throw new Refusal(402);
        }
        require(stored, user.id, MANAGER);
        book.put("userId", stored.getLong("userId")).put("createTime", stored.optLong("createTime"));
        books.put(book.getString("id"), withDefaults(book));
        return new JSONObject();
    }

    JSONObject delete(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = books.get(params.get("id"));
        if (book == null) {
            return new JSONObject();
        }
        require(book, user.id, MANAGER);
        String bookId = book.getString("id");
        JSONObject actor = user.id == book.getLong("userId") ? ownerRow(book) : of(members, bookId).get(user.id);
        List<Long> told = new ArrayList<>(of(members, bookId).keySet());
        told.add(book.getLong("userId"));
        for (long to : told) {
            if (to != user.id) {
                pushes.push(to, "action.book.member.delete", describe(book, actor));
            }
        }
        books.remove(bookId);
        members.remove(bookId);
        invitations.remove(bookId);
        for (JSONObject chunk : chunksOf(bookId)) {
            chunks.remove(chunk.getString("id"));
        }
        bookChunks.remove(bookId);
        return new JSONObject();
    }

    JSONObject list(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONArray list = new JSONArray();
        for (JSONObject book : books.values()) {
            if (role(book, user.id) > 0) {
                list.put(book);
            }
        }
        return new JSONObject().put("accountBooks", list);
    }

    JSONObject members(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = book(params, "bookId");
        require(book, user.id, OBSERVER);
        JSONArray list = new JSONArray().put(describe(book, ownerRow(book)));
        for (JSONObject row : of(members, book.getString("id")).values()) {
            list.put(describe(book, row));
        }
        return new JSONObject().put("AccountBookMembers", list);
    }

    JSONObject invite(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = book(params, "bookId");
        require(book, user.id, MANAGER);
        Accounts.User invitee = accounts.findByEmail(params.get("email"));
        if (invitee == null) {
            throw new Refusal(1000);
        }
        if (invitee.id == user.id) {
            throw new Refusal(460);
        }
        if (role(book, invitee.id) > 0) {
            throw new Refusal(9450);
        }
        String bookId = book.getString("id");
        if (headCount(bookId) >= MEMBER_LIMIT) {
            throw new Refusal(470);
        }
        long now = System.currentTimeMillis();
        JSONObject invitation = row(bookId, invitee.id, checkedRole(params.getInt("role")), user.id, user.id,
                now, 0, now + INVITATION_MILLIS);
        of(invitations, bookId).put(invitee.id, invitation);
        pushes.push(invitee.id, "action.book.member.invite", describe(book, invitation));
        return new JSONObject();
    }

    JSONObject respond(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = book(params, "bookId");
        String bookId = book.getString("id");
        JSONObject invitation = of(invitations, bookId).get(user.id);
        if (invitation == null || invitation.getLong("inviterId") != params.getLong("inviterId")) {
            throw new Refusal(9402);
        }
        of(invitations, bookId).remove(user.id);
        if (invitation.getLong("expiredTime") < System.currentTimeMillis()) {
            throw new Refusal(471);
        }
        if (!"true".equals(params.get("accepted")) || role(book, user.id) > 0) {
            return new JSONObject();
        }
        if (headCount(bookId) >= MEMBER_LIMIT) {
            throw new Refusal(470);
        }
        JSONObject member = invitation.put("acceptTime", System.currentTimeMillis());
        of(members, bookId).put(user.id, member);
        pushes.push(member.getLong("inviterId"), "action.book.member.accept", describe(book, member));
        return new JSONObject();
    }

    /** The member row named by memberId, for a manager of the book; the owner is no row (403). */
    private JSONObject managedRow(Params params, Accounts.User user, JSONObject book) {
        require(book, user.id, MANAGER);
        long memberId = params.getLong("memberId");
        if (memberId == book.optLong("userId")) {
            throw new Refusal(403);
        }
        JSONObject row = of(members, book.optString("id")).get(memberId);
        if (row == null) {
            throw new Refusal(9402);
        }
        return row;
    }

    JSONObject updateRole(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = book(params, "bookId");
        JSONObject row = managedRow(params, user, book);
        row.put("role", checkedRole(params.getInt("role"))).put("grantorId", user.id);
        if (row.getLong("memberId") != user.id) {
            pushes.push(row.getLong("memberId"), "action.book.member.update.role", describe(book, row));
        }
        return new JSONObject();
    }

    JSONObject remove(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = book(params, "bookId");
        JSONObject row = managedRow(params, user, book);
        of(members, book.getString("id")).remove(row.getLong("memberId"));
        if (row.getLong("memberId") != user.id) {
            pushes.push(row.getLong("memberId"), "action.book.member.remove", describe(book, row.put("grantorId", user.id)));
        }
        return new JSONObject();
    }

    JSONObject quit(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = book(params, "bookId");
        if (book.getLong("userId") == user.id) {
            throw new Refusal(403);
        }
        JSONObject row = of(members, book.getString("id")).remove(user.id);
        if (row == null) {
            throw new Refusal(9402);
        }
        pushes.push(book.getLong("userId"), "action.book.member.quit", describe(book, row.put("grantorId", user.id)));
        return new JSONObject();
    }

    /** Drops the member rows and invitations of a deleted user. */
    void forget(long userId) {
        for (Map<Long, JSONObject> rows : members.values()) {
            rows.remove(userId);
        }
        for (Map<Long, JSONObject> rows : invitations.values()) {
            rows.remove(userId);
        }
    }

    /**
     * 200 with the stored chunk; 451 for an id another chunk holds; 452 for a second INIT or
     * LEGACY chunk of the book; 403 for an observer, a stranger or a book the server lacks.
     */
    JSONObject commit(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = books.get(params.get("bookId"));
        if (book == null || role(book, user.id) < MEMBER) {
            throw new Refusal(403);
        }
        String bookId = book.getString("id");
        JSONObject chunk = chunks.get(params.get("id"));
        if (chunk != null) {
            // The same chunk sent again is a resent request.
            if (!chunk.getString("bookId").equals(bookId) || !chunk.getString("data").equals(params.get("data"))) {
                throw new Refusal(451);
            }
            return new JSONObject().put("accountBookChunk", chunk);
        }
        int contentType = params.getInt("contentType");
        List<JSONObject> list = chunksOf(bookId);
        for (JSONObject other : list) {
            if (contentType != 3 && other.getInt("contentType") == contentType) {
                throw new Refusal(452);
            }
        }
        long last = list.isEmpty() ? 0 : list.get(list.size() - 1).getLong("createTime");
        chunk = new JSONObject().put("id", params.get("id")).put("userId", user.id).put("bookId", bookId)
                .put("version", params.getInt("version")).put("contentType", contentType)
                .put("data", params.get("data")).put("description", params.get("description"))
                .put("createTime", Math.max(System.currentTimeMillis(), last + 1));
        list.add(chunk);
        chunks.put(chunk.getString("id"), chunk);
        return new JSONObject().put("accountBookChunk", chunk);
    }

    /** The book's chunks created after startTime, oldest first, the caller's own included. */
    JSONObject checkout(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = books.get(params.get("bookId"));
        if (book == null || role(book, user.id) < OBSERVER) {
            throw new Refusal(403);
        }
        long startTime = params.getLong("startTime");
        JSONArray list = new JSONArray();
        for (JSONObject chunk : chunksOf(book.getString("id"))) {
            if (chunk.getLong("createTime") > startTime) {
                list.put(chunk);
            }
        }
        return new JSONObject().put("accountBookChunks", list);
    }

    JSONObject clear(Params params) throws JSONException {
        Accounts.User user = accounts.auth(params);
        JSONObject book = book(params, "bookId");
        require(book, user.id, MANAGER);
        List<JSONObject> list = chunksOf(book.getString("id"));
        for (JSONObject chunk : list) {
            chunks.remove(chunk.getString("id"));
        }
        list.clear();
        return new JSONObject();
    }
}
