/*
 * Tests the UDP packet format and channel: encoding signs each datagram with a checksum and
 * decoding gives back the fields, altered or short data fails verification, and a request is
 * paired with the response that carries its id.
 */
package bravevex.android.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class PacketTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void encodedPacketPassesTheChecksumAndDecodesToTheSameFields() throws Exception {
        // The data holds Chinese text, quotes and a comma, so the encoding has to keep characters
        // like these intact.
        Packet packet = new Packet(LOOPBACK, 29913).setType(Packet.PacketType.REQUEST).setId("id-1")
                .setAction("hello").putParameter("userId", "7").setData("账本 \"x\",y");
        DatagramPacket datagram = new PacketEncoder().encode(packet);
        assertTrue(PacketChecksum.verify(datagram.getData(), datagram.getOffset(), datagram.getLength()));

        Packet decoded = new PacketDecoder().decode(datagram);
        assertEquals("id-1", decoded.getId());
        assertEquals(Packet.PacketType.REQUEST, decoded.getType());
        assertEquals("hello", decoded.getAction());
        // The version header is not set by the test, so the encoder is expected to add it.
        assertEquals("1", decoded.getHeader("version"));
        assertEquals("账本 \"x\",y", decoded.getData());
    }

    @Test
    public void checksumRejectsAlteredOrShortPackets() throws Exception {
        DatagramPacket datagram = new Packet(LOOPBACK, 1).setId("a").toDatagramPacket();
        byte[] data = datagram.getData();
        // Flipping one bit of the signed bytes must make verification fail.
        data[4] ^= 1;
        assertFalse(PacketChecksum.verify(data, 0, data.length));
        // The 16 bytes from sign() alone are expected to fail as too short to be a packet.
        assertFalse(PacketChecksum.verify(PacketChecksum.sign(), 0, 16));
    }

    @Test
    public void requestGetsTheMatchingResponseThroughTheChannel() throws Exception {
        // Port 0 picks a free port; the 5 second timeout keeps receive from hanging the test if
        // nothing is sent.
        DatagramSocket server = new DatagramSocket(0, LOOPBACK);
        server.setSoTimeout(5000);
        UdpChannel channel = new UdpChannel();
        channel.setMessageListener(new DefaultMessageListener());
        // The channel has to be receiving before the request goes out, or the reply could arrive
        // with nobody reading.
        channel.startReceiving();
        // The callback runs on the channel's receiving thread, so the outcome is passed through
        // atomics and a latch.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Packet> answer = new AtomicReference<>();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        Packet request = new Packet(LOOPBACK, server.getLocalPort()).setType(Packet.PacketType.REQUEST)
                .setId(IdGenerator.nextId()).setAction("hello");
        request.setHandler(new RequestCallback() {
            @Override
            public void onResponseReceived(UdpChannel channel, Packet request, Packet response) {
                answer.set(response);
                done.countDown();
            }

            @Override
            public void onRequestFailed(UdpChannel channel, Packet request, Throwable cause) {
                failure.set(cause);
                done.countDown();
            }
        });
        try {
            channel.send(request);
            DatagramPacket received = new DatagramPacket(new byte[4096], 4096);
            server.receive(received);
            // The raw datagram the server gets must itself carry a valid checksum.
            assertTrue(PacketChecksum.verify(received.getData(), received.getOffset(), received.getLength()));
            Packet got = new PacketDecoder().decode(received);
            assertEquals(request.getId(), got.getId());

            // A response with another id arrives first; it must not complete this request, or the
            // answer would be "no".
            Packet other = new Packet(received.getAddress(), received.getPort())
                    .setType(Packet.PacketType.RESPONSE).setId("someone-else").setData("no");
            server.send(other.toDatagramPacket());
            Packet response = new Packet(received.getAddress(), received.getPort())
                    .setType(Packet.PacketType.RESPONSE).setId(got.getId()).setData("ok");
            server.send(response.toDatagramPacket());

            // The latch is released by either callback, so failure must then be null and the
            // answer the matching "ok".
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertNull(failure.get());
            assertEquals("ok", answer.get().getData());
        } finally {
            // Closing both sockets ends the channel's receiving and frees the port even when an
            // assertion fails.
            channel.close();
            server.close();
        }
    }
}
