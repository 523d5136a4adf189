/*
 * Runs real requests against a local HTTP server and checks both directions: parameters leave
 * mirrored, with the M3 algorithm header, and the mirrored resultCode and content envelope,
 * gzipped or not, is parsed into an ApiResult.
 */
package bravevex.android.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.api.ServerAddress;
import bravevex.lonicera.model.LoginSession;
import bravevex.lonicera.model.SafeStringMirror;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.user.BindEmailRequest;
import bravevex.lonicera.user.GetLoginSessionsRequest;
import bravevex.lonicera.user.LoginRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Requests against a local endpoint: M3-mirrored parameters out, the mirrored {resultCode, content} envelope back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoniceraApplication.class)
public class JsonRequestTest {

    /**
     * Used both to build the server's reply and to read the request parameters back; decode
     * applies mirror to undo the client's mirroring.
     */
    private static final SafeStringMirror MIRROR = new SafeStringMirror();
    private HttpServer http;
    /**
     * Captured by the handler from the latest request, so each test reads them once its
     * synchronous call returns.
     */
    private String method, query, body, algorithm;
    private String answer;
    /**
     * When true, the handler gzips the reply and sets Content-Encoding, so the client must unpack
     * it before parsing.
     */
    private boolean gzip;

    @Before
    public void start() throws Exception {
        // Port 0 picks a free port, which is passed to the client below through the system
        // property.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getRawQuery();
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // gives no token, hence the empty string.
            Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            body = scanner.hasNext() ? scanner.next() : "";
            algorithm = exchange.getRequestHeaders().getFirst("bravevex_encrypt_algorithm");
            byte[] bytes = MIRROR.mirror(answer).getBytes(StandardCharsets.UTF_8);
            if (gzip) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(bytes);
                }
                bytes = zipped.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // The length is taken after compression so Content-Length matches the bytes sent.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        // Points ServerAddress at the local server; stop clears it again so other tests see the
        // normal address.
        System.setProperty(ServerAddress.PROPERTY, "127.0.0.1:" + http.getAddress().getPort());
    }

    @After
    public void stop() {
        System.clearProperty(ServerAddress.PROPERTY);
        http.stop(0);
    }

    /** Form or query text as the server reads it: URL-decoded, then each key and value mirrored back. */
    private static Map<String, String> decode(String form) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            // The limit of 2 keeps any later = inside a value, and each key and value is
            // URL-decoded before being mirrored back.
            params.put(MIRROR.mirror(URLDecoder.decode(kv[0], "utf-8")), MIRROR.mirror(URLDecoder.decode(kv[1], "utf-8")));
        }
        return params;
    }

    /**
     * A complete user JSON with every field UserAccount needs; only the id changes between tests.
     */
    private static String user(long id) {
        return "{\"id\":" + id + ",\"email\":\"ann@mail.example\",\"createTime\":1,\"lastLoginTime\":2,\"level\":0,"
                + "\"token\":\"tk\",\"maxTransactionCount\":1,\"maxAccountCount\":1,\"maxBudgetCount\":1,"
                + "\"maxBillCount\":1,\"maxProjectCount\":1,\"maxCategoryCount\":1}";
    }

    // Without the setting, the token and the device info go to the app's own server over HTTPS.
    @Test
    public void withoutTheSettingRequestsGoOverHttps() {
        // Cleared here so only the default address is checked, even though start has set it.
        System.clearProperty(ServerAddress.PROPERTY);
        assertTrue(new LoginRequest().getBaseUrl().startsWith("https://"));
    }

    @Test
    public void loginQueryIsMirroredAndABusinessCodeComesBackWithoutData() throws Exception {
        answer = "{\"resultCode\":1001,\"content\":{}}";
        LoginRequest request = new LoginRequest();
        request.setEmail("ann@mail.example");
        request.setPassword("");
        request.setVersionCode(7);

        ApiResult<UserAccount> result = Transport.executeSync(request);

        assertEquals("GET", method);
        assertEquals("M3", algorithm);
        // The plain word email must not show in the query, since names as well as values are
        // mirrored.
        assertFalse(query.contains("email"));
        Map<String, String> params = decode(query);
        assertEquals("ann@mail.example", params.get("email"));
        assertEquals("7", params.get("versionCode"));
        // The empty password is left out of the parameters.
        assertFalse(params.containsKey("password"));
        assertEquals(200, result.code);
        // code is the HTTP status and bizCode the envelope's resultCode; a non-200 resultCode
        // gives no data, and 1001 maps to no message resource.
        assertEquals(1001, result.bizCode);
        assertNull(result.data);
        assertEquals(0, result.getMessageResId());
    }

    @Test
    public void gzippedEnvelopeIsParsedIntoTheUser() throws Exception {
        gzip = true;
        answer = "{\"resultCode\":200,\"content\":{\"user\":" + user(5) + "}}";
        BindEmailRequest request = new BindEmailRequest();
        request.setUserId(5);
        // encodeParam adds the token to the parameters, as the decoded body shows.
        request.encodeParam("tk");
        request.setEmail("ann@mail.example");

        ApiResult<UserAccount> result = Transport.executeSync(request);

        assertEquals("POST", method);
        Map<String, String> params = decode(body);
        assertEquals("5", params.get("userId"));
        assertEquals("tk", params.get("token"));
        assertEquals(200, result.bizCode);
        assertEquals(5, result.data.userId);
        assertEquals("ann@mail.example", result.data.email);
    }

    @Test
    public void unauthorizedClearsTheLoginAndOpensTheLoginScreen() throws Exception {
        // resultCode 401 in the envelope, while the HTTP status stays 200, is what triggers the
        // logout.
        answer = "{\"resultCode\":401,\"content\":{}}";
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        UserAccount account = new UserAccount(new org.json.JSONObject(user(5)));
        activity.getSettings().setUserAccount(account);
        final int[] outcome = {0};
        GetLoginSessionsRequest request = new GetLoginSessionsRequest();
        request.setUserId(account.userId);
        request.encodeParam(account.token);
        // ActivityCallback is an inner class of the request, hence the request.new form.
        request.setCallback(request.new ActivityCallback(activity) {
            @Override
            protected void onSuccess(int resultCode, List<LoginSession> data) {
                outcome[0] = resultCode;
            }

            @Override
            protected void onErrorCode(int errorResId) {
                // The resource id is negated so it cannot be mistaken for a success code in the
                // same slot.
                outcome[0] = -errorResId;
            }

            @Override
            protected void onComplete() {
            }
        });

        Transport.enqueue(request);
        // enqueue runs in the background and the callback is posted to the main looper, so the
        // loop idles the looper every 10 ms until an outcome arrives or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20000; outcome[0] == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(-com.buxiang.jizhang.R.string.app_unauthorized, outcome[0]);
        // Besides the error callback, a 401 must clear the saved login and start the login screen
        // from the activity.
        assertFalse(activity.getSettings().isLoggedIn());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
