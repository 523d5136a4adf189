package server;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import bravevex.android.sdk.net.ByteScrambler;
import bravevex.android.sdk.net.PacketChecksum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UDP push channel of the backend replacement server. A datagram is framed as the app's
 * Packet frames it: 16 checksum bytes ({@link PacketChecksum}), then the scrambled
 * ({@link ByteScrambler}) UTF-8 of {"headers":{..},"parameters":{..},"data":".."}. A hello is
 * answered with an ok response and records the sender's address for its userId. Member events are
 * pushed to that address as requests and sent again on each hello until the app answers one with
 * the same id.
 */
class Pushes {

    private final DatagramSocket socket;
    private final Map<Long, SocketAddress> addresses = new HashMap<>();
    /** Unanswered pushes by user id, then packet id. */
    private final Map<Long, Map<String, JSONObject>> outbox = new HashMap<>();

    Pushes(String host, int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(host, port));
    }

    void start() {
        Thread receiver = new Thread(this::receive, "udp-push");
        receiver.setDaemon(true);
        receiver.start();
    }

    void stop() {
        socket.close();
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagram);
                onPacket(datagram);
            } catch (IOException | JSONException | RuntimeException e) {
                if (!socket.isClosed()) {
                    System.err.println("udp: " + e);
                }
            }
        }
    }

    private synchronized void onPacket(DatagramPacket datagram) throws JSONException {
        byte[] bytes = datagram.getData();
        int offset = datagram.getOffset();
        int length = datagram.getLength();
        if (!PacketChecksum.verify(bytes, offset, length)) {
            return;
        }
        new ByteScrambler().scrambleRange(bytes, offset + 16, length - 16);
        JSONObject packet = new JSONObject(new String(bytes, offset + 16, length - 16, StandardCharsets.UTF_8));
        JSONObject headers = packet.getJSONObject("headers");
        String id = headers.getString("id");
        if ("2".equals(headers.optString("type"))) {
            // The app's answer (ok, or a target error that a resend would not change).
            for (Map<String, JSONObject> box : outbox.values()) {
                box.remove(id);
            }
        } else if ("hello".equals(headers.optString("action"))) {
            send(new JSONObject().put("headers", new JSONObject().put("id", id).put("type", "2")
                    .put("action", "ok").put("version", "1")
                    .put("createTime", String.valueOf(System.currentTimeMillis())))
                    .put("parameters", new JSONObject()), datagram.getSocketAddress());
            JSONObject parameters = packet.optJSONObject("parameters");
            long userId = parameters == null ? 0 : parameters.optLong("userId");
            if (userId > 0) {
                addresses.put(userId, datagram.getSocketAddress());
                Map<String, JSONObject> box = outbox.get(userId);
                if (box != null) {
                    for (JSONObject push : box.values()) {
                        send(push, datagram.getSocketAddress());
                    }
                }
            }
        }
    }

    /** Pushes a member event to a user; targetId is the recipient's user id. */
    synchronized void push(long userId, String action, JSONObject data) throws JSONException {
        String id = Accounts.randomHex(12);
        JSONObject packet = new JSONObject().put("headers", new JSONObject().put("version", "1")
                .put("type", "1").put("id", id).put("action", action)
                .put("createTime", String.valueOf(System.currentTimeMillis()))
                .put("targetId", String.valueOf(userId)))
                .put("parameters", new JSONObject()).put("data", data.toString());
        Map<String, JSONObject> box = outbox.get(userId);
        if (box == null) {
            box = new LinkedHashMap<>();
            outbox.put(userId, box);
        }
        box.put(id, packet);
        SocketAddress address = addresses.get(userId);
        if (address != null) {
            send(packet, address);
        }
    }

    private void send(JSONObject packet, SocketAddress address) {
        byte[] payload = packet.toString().getBytes(StandardCharsets.UTF_8);
        new ByteScrambler().scramble(payload);
        byte[] salt = PacketChecksum.sign();
        byte[] bytes = new byte[salt.length + payload.length];
        System.arraycopy(salt, 0, bytes, 0, salt.length);
        System.arraycopy(payload, 0, bytes, salt.length, payload.length);
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, address));
        } catch (IOException e) {
            System.err.println("udp send: " + e);
        }
    }
}
