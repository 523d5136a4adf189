/*
 * Turns a received datagram into a Packet; decoding descrambles the datagram's buffer in place.
 */
package bravevex.android.sdk.net;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

import org.json.JSONException;

/**
 * 包解码器
 */
public class PacketDecoder {
    public Packet decode(DatagramPacket source) throws UnsupportedEncodingException, JSONException {
        return new Packet(source);
    }
}
