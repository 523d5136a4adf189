/*
 * Turns a Packet into a datagram: a 16-byte salt followed by scrambled UTF-8 JSON.
 */
package bravevex.android.sdk.net;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

import org.json.JSONException;

/**
 * 包编码器
 */
public class PacketEncoder {
    public DatagramPacket encode(Packet message) throws UnsupportedEncodingException, JSONException {
        return message.toDatagramPacket();
    }
}
