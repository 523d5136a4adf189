package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.BackendServer.Params;
import server.BackendServer.Refusal;

/**
 * Users, login sessions and profiles of the backend replacement server: e-mail accounts with salted
 * password hashes, social ids (qq, weibo, weixin, google), and one session with its own token per
 * login. A request whose userId and token match no session answers 401.
 */
class Accounts {

    static class User {
        final long id;
        String email = "";
        String salt;
        String passwordHash;
        final Map<String, String> socialIds = new HashMap<>();
        final Map<String, String> socialNames = new HashMap<>();
        final long createTime = System.currentTimeMillis();
        long lastLoginTime;
        boolean deleted;
        final JSONObject profile = new JSONObject();

        User(long id) throws JSONException {
            this.id = id;
            // The app requires sex 1 or 2 and a birthday; a new profile starts as 1 and 0.
            profile.put("userId", id).put("sex", 1).put("birthday", 0L)
                    .put("createTime", createTime).put("updateTime", createTime);
        }

        boolean hasEmail() {
            return !email.isEmpty();
        }
    }

    private static class Session {
        long id;
        long userId;
        String token;
        JSONObject device;
        long createTime;
    }

    private static final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, User> bySocialId = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** The last check code mailed to each (normalized) e-mail and when it was mailed. */
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, Long> verifyCodeTimes = new HashMap<>();
    private static final long VERIFY_CODE_LIFETIME = 30 * 60 * 1000L;
    private long lastUserId = 10000;
    private long lastSessionId;

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x & 0xff));
        }
        return hex.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((salt + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte x : digest) {
                hex.append(String.format("%02x", x & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String normalize(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static void setPassword(User user, String password) {
        user.salt = randomHex(8);
        user.passwordHash = hash(user.salt, password);
    }

    private static boolean passwordMatches(User user, String password) {
        return user.passwordHash != null && user.passwordHash.equals(hash(user.salt, password));
    }

    User find(long id) {
        return users.get(id);
    }

    /** The live user registered under this e-mail, or null. */
    User findByEmail(String email) {
        User user = byEmail.get(normalize(email));
        return user == null || user.deleted ? null : user;
    }

    /** The user of the request's userId and token; 401 when they match no session. */
    User auth(Params params) {
        Session session = sessions.get(params.get("token"));
        if (session == null || !String.valueOf(session.userId).equals(params.get("userId"))) {
            throw new Refusal(401);
        }
        return users.get(session.userId);
    }

    private User newUser() throws JSONException {
        User user = new User(++lastUserId);
        users.put(user.id, user);
        return user;
    }

    /** Opens a session for the device named in global_appContextInfo and answers the user. */
    private JSONObject loggedIn(User user, Params params) throws JSONException {
        Session session = new Session();
        session.id = ++lastSessionId;
        session.userId = user.id;
        session.token = randomHex(16);
        String device = params.get("global_appContextInfo");
        session.device = device.isEmpty() ? new JSONObject() : new JSONObject(device);
        session.createTime = System.currentTimeMillis();
        sessions.put(session.token, session);
        user.lastLoginTime = session.createTime;
        return userContent(user, session.token);
    }

    private JSONObject userContent(User user, String token) throws JSONException {
        JSONObject json = new JSONObject().put("id", user.id).put("email", user.email)
                .put("createTime", (int) (user.createTime / 1000))
                .put("lastLoginTime", (int) (user.lastLoginTime / 1000))
                .put("level", 0).put("token", token)
                // The app stores these caps and reads them nowhere: 0, no cap.
                .put("maxTransactionCount", 0).put("maxAccountCount", 0).put("maxBudgetCount", 0)
                .put("maxBillCount", 0).put("maxProjectCount", 0).put("maxCategoryCount", 0);
        for (Map.Entry<String, String> id : user.socialIds.entrySet()) {
            json.put(id.getKey() + "Id", id.getValue());
            json.put(id.getKey() + "Name", user.socialNames.get(id.getKey()));
        }
        return new JSONObject().put("user", json);
    }

    /** The user of an e-mail login: 1000 unknown, 1003 deleted, 1001 wrong password. */
    private User checkLogin(Params params) {
        User user = byEmail.get(normalize(params.get("email")));
        if (user == null) {
            throw new Refusal(1000);
        }
        if (user.deleted) {
            throw new Refusal(1003);
        }
        if (!passwordMatches(user, params.get("password"))) {
            throw new Refusal(1001);
        }
        return user;
    }

    JSONObject login(Params params) throws JSONException {
        return loggedIn(checkLogin(params), params);
    }

    JSONObject authPassword(Params params) {
        checkLogin(params);
        return new JSONObject();
    }

    JSONObject register(Params params) throws JSONException {
        String email = normalize(params.get("email"));
        if (email.isEmpty() || params.get("password").isEmpty()) {
            throw new Refusal(500);
        }
        if (findByEmail(email) != null) {
            throw new Refusal(1004);
        }
        User user = newUser();
        user.email = email;
        setPassword(user, params.get("password"));
        byEmail.put(email, user);
        return loggedIn(user, params);
    }

    /** Finds or creates the user of a social id (provider qq, weibo, weixin or google). */
    JSONObject socialLogin(Params params, String provider) throws JSONException {
        String socialId = params.get(provider + "Id");
        if (socialId.isEmpty()) {
            throw new Refusal(500);
        }
        User user = bySocialId.get(provider + ":" + socialId);
        if (user == null) {
            user = newUser();
            user.socialIds.put(provider, socialId);
            user.socialNames.put(provider, params.get("nickname"));
            user.profile.put("nickname", params.get("nickname")).put("avatarId", params.get("avatarId"));
            bySocialId.put(provider + ":" + socialId, user);
        } else if (user.deleted) {
            throw new Refusal(1003);
        }
        return loggedIn(user, params);
    }

    JSONObject bind(Params params, String provider) throws JSONException {
        User user = auth(params);
        String socialId = params.get(provider + "Id");
        User owner = bySocialId.get(provider + ":" + socialId);
        if (socialId.isEmpty() || owner != null && owner != user && !owner.deleted) {
            throw new Refusal(450);
        }
        String old = user.socialIds.put(provider, socialId);
        if (old != null) {
            bySocialId.remove(provider + ":" + old);
        }
        user.socialNames.put(provider, params.get(provider + "Name"));
        bySocialId.put(provider + ":" + socialId, user);
        return userContent(user, params.get("token"));
    }

    /** 403 without an e-mail login to fall back on, 1001 on a wrong password. */
    private User authWithPassword(Params params, String passwordKey) {
        User user = auth(params);
        if (!user.hasEmail()) {
            throw new Refusal(403);
        }
        if (!passwordMatches(user, params.get(passwordKey))) {
            throw new Refusal(1001);
        }
        return user;
    }

    JSONObject unbind(Params params, String provider) throws JSONException {
        User user = authWithPassword(params, "password");
        String old = user.socialIds.remove(provider);
        user.socialNames.remove(provider);
        if (old != null) {
            bySocialId.remove(provider + ":" + old);
        }
        return userContent(user, params.get("token"));
    }

    /** Moves the user to the e-mail of the request; 1004 when another user holds it. */
    private void changeEmail(User user, Params params) {
        String email = normalize(params.get("email"));
        User owner = findByEmail(email);
        if (email.isEmpty() || owner != null && owner != user) {
            throw new Refusal(1004);
        }
        byEmail.remove(user.email);
        user.email = email;
        byEmail.put(email, user);
    }

    JSONObject bindEmail(Params params) throws JSONException {
        User user = auth(params);
        changeEmail(user, params);
        setPassword(user, params.get("password"));
        return userContent(user, params.get("token"));
    }

    JSONObject updateEmail(Params params) throws JSONException {
        User user = authWithPassword(params, "password");
        changeEmail(user, params);
        return userContent(user, params.get("token"));
    }

    JSONObject modifyPassword(Params params) {
        User user = authWithPassword(params, "oldPassword");
        setPassword(user, params.get("newPassword"));
        return new JSONObject();
    }

    /** Marks the user deleted and ends every session of the user. */
    User delete(Params params) {
        User user = authWithPassword(params, "password");
        user.deleted = true;
        sessions.values().removeIf(s -> s.userId == user.id);
        return user;
    }

    /**
     * "Mails" a new six-digit check code to a registered e-mail: no mail leaves the server, the code
     * is kept (see {@link #verifyCode}) and logged. 1000 when no live user has that e-mail.
     */
    JSONObject sendVerifyCode(Params params) {
        String email = normalize(params.get("email"));
        if (findByEmail(email) == null) {
            throw new Refusal(1000);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        verifyCodes.put(email, code);
        verifyCodeTimes.put(email, System.currentTimeMillis());
        System.out.println("[server] check code for " + email + ": " + code);
        return new JSONObject();
    }

    /** The last check code mailed to the e-mail, or null. */
    String verifyCode(String email) {
        return verifyCodes.get(normalize(email));
    }

    /**
     * Sets a new password with the mailed check code (used once): 1000 unknown user, 1006 wrong or
     * expired code, 500 empty password.
     */
    JSONObject updatePassword(Params params) {
        String email = normalize(params.get("email"));
        User user = findByEmail(email);
        if (user == null) {
            throw new Refusal(1000);
        }
        Long sent = verifyCodeTimes.get(email);
        if (sent == null || System.currentTimeMillis() - sent > VERIFY_CODE_LIFETIME
                || !verifyCodes.get(email).equals(params.get("verifyCode"))) {
            throw new Refusal(1006);
        }
        if (params.get("newPassword").isEmpty()) {
            throw new Refusal(500);
        }
        verifyCodes.remove(email);
        verifyCodeTimes.remove(email);
        setPassword(user, params.get("newPassword"));
        return new JSONObject();
    }

    JSONObject loginSessions(Params params) throws JSONException {
        User user = auth(params);
        JSONArray list = new JSONArray();
        for (Session session : sessions.values()) {
            if (session.userId == user.id) {
                JSONObject json = new JSONObject(session.device.toString());
                list.put(json.put("id", session.id).put("userId", session.userId)
                        .put("token", session.token).put("createTime", session.createTime));
            }
        }
        return new JSONObject().put("loginSessions", list);
    }

    JSONObject logoutSession(Params params) {
        User user = auth(params);
        Session session = sessions.get(params.get("logoutToken"));
        if (session != null && session.userId == user.id) {
            sessions.remove(session.token);
        }
        return new JSONObject();
    }

    JSONObject profile(Params params) throws JSONException {
        return new JSONObject().put("userProfile", auth(params).profile);
    }

    JSONObject updateProfile(Params params, String field, Object value) throws JSONException {
        auth(params).profile.put(field, value).put("updateTime", System.currentTimeMillis());
        return new JSONObject();
    }
}
