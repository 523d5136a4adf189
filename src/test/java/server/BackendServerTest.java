package server;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import bravevex.android.sdk.net.ByteScrambler;
import bravevex.android.sdk.net.PacketChecksum;
import bravevex.lonicera.model.SafeStringMirror;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Talks to the server the way the app's Request and Packet classes do (M3 mirror, scrambled UDP). */
public class BackendServerTest {

    private static BackendServer server;
    private static final SafeStringMirror mirror = new SafeStringMirror();

    @BeforeClass
    public static void start() throws Exception {
        server = new BackendServer("127.0.0.1", 0);
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** POSTs mirrored form params and answers the un-mirrored envelope. */
    private static JSONObject call(String path, String... keysAndValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(mirror.mirror(keysAndValues[i]), "utf-8")).append('=')
                    .append(URLEncoder.encode(mirror.mirror(keysAndValues[i + 1]), "utf-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        connection.addRequestProperty("bravevex_encrypt_algorithm", "M3");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(mirror.mirror(body.next()));
        }
    }

    private static JSONObject user(JSONObject answer) throws Exception {
        assertEquals(200, answer.getInt("resultCode"));
        return answer.getJSONObject("content").getJSONObject("user");
    }

    @Test
    public void loginChecksThePasswordAndAnEndedSessionAnswers401() throws Exception {
        JSONObject first = user(call("/app/user/register", "email", "ann@mail.example", "password", "secret"));
        assertEquals(1004, call("/app/user/register", "email", "Ann@mail.example", "password", "x").getInt("resultCode"));
        assertEquals(1001, call("/app/user/login", "email", "ann@mail.example", "password", "wrong").getInt("resultCode"));
        JSONObject second = user(call("/app/user/login", "email", "ann@mail.example", "password", "secret"));
        String id = String.valueOf(first.getLong("id"));

        call("/app/user/logoutSession", "userId", id, "token", second.getString("token"), "logoutToken", first.getString("token"));

        assertEquals(401, call("/app/user/getLoginSessions", "userId", id, "token", first.getString("token")).getInt("resultCode"));
        assertEquals(1, call("/app/user/getLoginSessions", "userId", id, "token", second.getString("token"))
                .getJSONObject("content").getJSONArray("loginSessions").length());
    }

    @Test
    public void aMailedCheckCodeResetsThePasswordOnce() throws Exception {
        user(call("/app/user/register", "email", "rita@mail.example", "password", "old-one"));
        assertEquals(1000, call("/app/user/sendVerifyCode", "email", "nobody@mail.example").getInt("resultCode"));
        assertEquals(200, call("/app/user/sendVerifyCode", "email", "Rita@mail.example").getInt("resultCode"));
        String code = server.getVerifyCode("rita@mail.example");
        String wrong = code.equals("000000") ? "000001" : "000000";
        assertEquals(1006, call("/app/user/updatePassword", "email", "rita@mail.example", "verifyCode", wrong,
                "newPassword", "new-one").getInt("resultCode"));

        assertEquals(200, call("/app/user/updatePassword", "email", "rita@mail.example", "verifyCode", code,
                "newPassword", "new-one").getInt("resultCode"));

        assertEquals(1006, call("/app/user/updatePassword", "email", "rita@mail.example", "verifyCode", code,
                "newPassword", "other").getInt("resultCode"));
        assertEquals(1001, call("/app/user/login", "email", "rita@mail.example", "password", "old-one").getInt("resultCode"));
        user(call("/app/user/login", "email", "rita@mail.example", "password", "new-one"));
    }

    private static JSONObject receive(DatagramSocket socket) throws Exception {
        DatagramPacket datagram = new DatagramPacket(new byte[4096], 4096);
        socket.receive(datagram);
        assertEquals(true, PacketChecksum.verify(datagram.getData(), 0, datagram.getLength()));
        new ByteScrambler().scrambleRange(datagram.getData(), 16, datagram.getLength() - 16);
        return new JSONObject(new String(datagram.getData(), 16, datagram.getLength() - 16, StandardCharsets.UTF_8));
    }

    @Test
    public void helloIsAnsweredAndAnInviteIsPushedToTheInvitee() throws Exception {
        JSONObject owner = user(call("/app/user/register", "email", "olga@mail.example", "password", "a"));
        JSONObject guest = user(call("/app/user/register", "email", "gus@mail.example", "password", "b"));
        String ownerId = String.valueOf(owner.getLong("id"));
        call("/app/account_book/add", "userId", ownerId, "token", owner.getString("token"), "book",
                "{\"id\":\"b1\",\"name\":\"Trip\",\"type\":6,\"currencyCode\":\"EUR\",\"createTime\":1,\"updateTime\":1}");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] hello = new JSONObject().put("headers", new JSONObject().put("type", "1").put("id", "h1")
                    .put("action", "hello")).put("parameters", new JSONObject()
                    .put("userId", String.valueOf(guest.getLong("id")))).toString().getBytes(StandardCharsets.UTF_8);
            new ByteScrambler().scramble(hello);
            byte[] datagram = new byte[16 + hello.length];
            System.arraycopy(PacketChecksum.sign(), 0, datagram, 0, 16);
            System.arraycopy(hello, 0, datagram, 16, hello.length);
            socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getByName("127.0.0.1"), server.getPort()));
            JSONObject reply = receive(socket).getJSONObject("headers");
            assertEquals("h1", reply.getString("id"));
            assertEquals("2", reply.getString("type"));

            assertEquals(200, call("/app/account_book_member/invite", "userId", ownerId, "token", owner.getString("token"),
                    "bookId", "b1", "role", "16", "email", "gus@mail.example").getInt("resultCode"));

            JSONObject push = receive(socket);
            assertEquals("action.book.member.invite", push.getJSONObject("headers").getString("action"));
            JSONObject invitation = new JSONObject(push.getString("data"));
            assertEquals("Trip", invitation.getString("eBookName"));
            assertEquals(owner.getLong("id"), invitation.getLong("inviterId"));
        }
    }
}
