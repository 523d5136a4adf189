/*
 * Routes each HTTP request by its exact path to an Endpoint registered in the constructor. It
 * decodes the query string and then the body as form pairs into one Params, so a body value
 * replaces a query value with the same key, and it un-mirrors keys and values when the M3 header
 * is present. What the endpoint returns becomes the content of a 200 envelope. A Refusal puts its
 * own code there with empty content, and any other exception puts 500. The envelope is mirrored
 * back only for M3 requests. An unknown path gets a bare 404, and a failure while answering gets a
 * bare 500. Accounts, Books, Content and Pushes share their in-memory state through this object.
 * The /apps/ context answers download.json with a URL pointing back at this host and port; any
 * other path under it returns release.apk, read from a path relative to the working directory.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import bravevex.lonicera.api.ServerAddress;
import bravevex.lonicera.model.SafeStringMirror;

import org.json.JSONObject;

/**
 * Backend replacement server: a small working stand-in for the app's backend, written from the
 * app's own request classes (shared/api.md). One port serves HTTP for the five bases by their first
 * path segment (/app, /ledger, /exchangeRate, /stat, /version) and the UDP push channel.
 * Requests and answers use the app's M3 mirror ({@link SafeStringMirror}); every answer is HTTP 200
 * with the envelope {"resultCode": code, "content": {...}}. State lives in memory.
 * Subscriptions, orders, payment notifications and memberships answer unpaid.
 *
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=server.BackendServer
 * -Dexec.classpathScope=compile [-Dlonicera.server=127.0.0.1:14909]
 */
public class BackendServer {

    /** One endpoint: returns the content of a 200 answer or throws {@link Refusal}. */
    interface Endpoint {
        JSONObject handle(Params params) throws Exception;
    }

    /** A business code other than 200, answered with an empty content. */
    static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code) {
            super("code " + code);
            this.code = code;
        }
    }

    /** The decoded (un-mirrored) query or form parameters; a missing key reads as "". */
    static class Params {
        final Map<String, String> values = new HashMap<>();

        String get(String name) {
            String value = values.get(name);
            return value == null ? "" : value;
        }

        long getLong(String name) {
            String value = get(name);
            return value.isEmpty() ? 0 : Long.parseLong(value);
        }

        int getInt(String name) {
            return (int) getLong(name);
        }
    }

    private final HttpServer http;
    private final Map<String, Endpoint> routes = new HashMap<>();
    final Pushes pushes;
    final Accounts accounts = new Accounts();
    final Books books;
    final Content content;

    public BackendServer(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        pushes = new Pushes(host, http.getAddress().getPort());
        books = new Books(accounts, pushes);
        content = new Content(accounts);
        // One dispatcher thread (no executor): requests are handled one at a time.
        http.createContext("/", this::serve);
        http.createContext("/apps/", this::serveStore);
        routeAccounts();
        routeBooks();
        routeContent();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(ServerAddress.host("127.0.0.1"), ServerAddress.port(14909));
        server.start();
        System.out.println("Backend replacement server on " + server.getHost() + ":" + server.getPort()
                + " (HTTP and UDP); point the app at it with -D" + ServerAddress.PROPERTY + "="
                + server.getHost() + ":" + server.getPort());
    }

    public void start() {
        pushes.start();
        http.start();
    }

    public void stop() {
        http.stop(0);
        pushes.stop();
    }

    public String getHost() {
        return http.getAddress().getHostString();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The last password-reset check code "mailed" to the e-mail (the server sends no mail), or null. */
    public String getVerifyCode(String email) {
        return accounts.verifyCode(email);
    }

    /** The statistics events the app has committed so far (sessions, error reports). */
    public java.util.List<JSONObject> getStatEvents() {
        return content.statEvents();
    }

    private void routeAccounts() {
        routes.put("/app/user/login", accounts::login);
        routes.put("/app/user/register", accounts::register);
        routes.put("/app/user/authPassword", accounts::authPassword);
        routes.put("/app/user/bindEmail", accounts::bindEmail);
        routes.put("/app/user/updateEmail", accounts::updateEmail);
        routes.put("/app/user/modifyPassword", accounts::modifyPassword);
        routes.put("/app/user/sendVerifyCode", accounts::sendVerifyCode);
        routes.put("/app/user/updatePassword", accounts::updatePassword);
        routes.put("/app/user/getLoginSessions", accounts::loginSessions);
        routes.put("/app/user/logoutSession", accounts::logoutSession);
        routes.put("/app/user/delete", p -> {
            Accounts.User user = accounts.delete(p);
            books.forget(user.id);
            return new JSONObject();
        });
        String[][] social = {{"QQ", "qq"}, {"Weibo", "weibo"}, {"Weixin", "weixin"}, {"Google", "google"}};
        for (String[] s : social) {
            routes.put("/app/user/loginFrom" + s[0], p -> accounts.socialLogin(p, s[1]));
            routes.put("/app/user/bind" + s[0], p -> accounts.bind(p, s[1]));
            routes.put("/app/user/unbind" + s[0], p -> accounts.unbind(p, s[1]));
        }
        routes.put("/app/userprofile/getUserProfile", accounts::profile);
        String[] textFields = {"Nickname", "Inaword", "City", "Job", "AvatarId"};
        for (String field : textFields) {
            String key = Character.toLowerCase(field.charAt(0)) + field.substring(1);
            routes.put("/app/userprofile/update" + field, p -> accounts.updateProfile(p, key, p.get(key)));
        }
        routes.put("/app/userprofile/updateSex", p -> accounts.updateProfile(p, "sex", p.getInt("sex")));
        routes.put("/app/userprofile/updateBirthday", p -> accounts.updateProfile(p, "birthday", p.getLong("birthday")));
        // Billing stand-in: nothing is sold, no order is known, no membership is granted.
        routes.put("/app/subscription/getSubscriptions", p -> new JSONObject().put("subscriptions", new org.json.JSONArray()));
        routes.put("/app/user/gms", p -> unpaid(p, 201));
        routes.put("/app/order/orderByAlipay", p -> unpaid(p, 10000));
        routes.put("/app/order/orderByWeiXin", p -> unpaid(p, 10000));
        routes.put("/app/order/alipayClientNotify", p -> unpaid(p, 11010));
        routes.put("/app/order/weixinClientNotify", p -> unpaid(p, 11010));
        routes.put("/app/order/googleClientNotify", p -> unpaid(p, 11010));
    }

    private JSONObject unpaid(Params params, int code) {
        accounts.auth(params);
        throw new Refusal(code);
    }

    private void routeBooks() {
        routes.put("/app/account_book/add", books::add);
        routes.put("/app/account_book/update", books::update);
        routes.put("/app/account_book/delete", books::delete);
        routes.put("/app/account_book/get_account_books", books::list);
        routes.put("/app/account_book_member/members", books::members);
        routes.put("/app/account_book_member/invite", books::invite);
        routes.put("/app/account_book_member/response", books::respond);
        routes.put("/app/account_book_member/update_role", books::updateRole);
        routes.put("/app/account_book_member/remove", books::remove);
        routes.put("/app/account_book_member/quit", books::quit);
        routes.put("/app/account_book_chunk/commit", books::commit);
        routes.put("/app/account_book_chunk/checkout", books::checkout);
        routes.put("/app/account_book_chunk/clear", books::clear);
    }

    private void routeContent() {
        routes.put("/ledger/document/add", content::addDocument);
        routes.put("/ledger/document/find", content::findDocument);
        routes.put("/ledger/document/delete", content::deleteDocument);
        routes.put("/app/helparticle/getHelpArticles", content::helpArticles);
        routes.put("/app/helparticle/add", content::addHelpArticle);
        routes.put("/app/helparticle/update", content::updateHelpArticle);
        routes.put("/app/helparticle/delete", content::deleteHelpArticle);
        routes.put("/exchangeRate/exchangerate/getall", content::exchangeRates);
        routes.put("/version/version/checkout", content::checkVersion);
        routes.put("/stat/stat/commit", content::commitStat);
    }

    /**
     * The app store the update check asks (MeizuDownloadRequest): download.json answers where the
     * newest release's package is, /apps/release.apk serves it (the placeholder file beside this class).
     */
    private void serveStore(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestURI().getPath().endsWith("/download.json")
                    ? new JSONObject().put("code", 200).put("value", new JSONObject().put("downloadUrl",
                    "http://" + getHost() + ":" + getPort() + "/apps/release.apk")).toString().getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(Paths.get("stubs/server/release.apk"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Endpoint endpoint = routes.get(exchange.getRequestURI().getPath());
            if (endpoint == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            boolean mirrored = "M3".equals(exchange.getRequestHeaders().getFirst("bravevex_encrypt_algorithm"));
            Params params = new Params();
            decode(exchange.getRequestURI().getRawQuery(), mirrored, params);
            decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), mirrored, params);

            int code = 200;
            JSONObject content;
            try {
                content = endpoint.handle(params);
            } catch (Refusal refusal) {
                code = refusal.code;
                content = new JSONObject();
            } catch (Exception e) {
                // Unreadable input (a bad number or JSON text): the app shows its server error.
                System.err.println(exchange.getRequestURI().getPath() + ": " + e);
                code = 500;
                content = new JSONObject();
            }
            String json = new JSONObject().put("resultCode", code).put("content", content).toString();
            byte[] body = (mirrored ? new SafeStringMirror().mirror(json) : json).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** k=v&k=v, each part URL-decoded and then, for the app's M3 requests, mirrored back. */
    private static void decode(String form, boolean mirrored, Params params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        SafeStringMirror mirror = new SafeStringMirror();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.values.put(mirrored ? mirror.mirror(key) : key, mirrored ? mirror.mirror(value) : value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
