/*
 * Represents one UDP message: string headers, string parameters and a data string, plus the peer
 * address and port. toDatagramPacket serialises these to JSON, scrambles the UTF-8 bytes with
 * ByteScrambler and puts a 16-byte PacketChecksum salt in front. The DatagramPacket constructor
 * reverses these steps, skipping the first 16 bytes. Typed setters and getters keep well-known
 * fields such as id, type, action and version in the headers map. A packet also carries a
 * RequestCallback and its own RetryLimiter, both exposed through getters.
 */
package bravevex.android.sdk.net;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UDP传输包对象
 */
public class Packet {
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> parameters = new HashMap<>();
    private InetAddress address;
    private int port;
    private String data;
    /**
     * 发包超时时间
     */
    private long timeout = 5000;
    /**
     * 重传限制器
     */
    private RetryLimiter limiter = new RetryLimiter();

    /**
     * 请求包的结果回调
     */
    private RequestCallback handler;

    /**
     * 从{@link DatagramPacket}构造数据包对象
     */
    public Packet(DatagramPacket dp) throws UnsupportedEncodingException, JSONException {
        // The address and port are the sender's, taken from the datagram.
        this.address = dp.getAddress();
        this.port = dp.getPort();

        // undo the scrambling of the bytes after the 16-byte checksum prefix
        new ByteScrambler().scrambleRange(dp.getData(), dp.getOffset() + 16, dp.getLength() - 16);

        // Decoding changes the datagram's own array, which is descrambled in place. Bytes that are
        // not valid JSON throw JSONException to the caller, and PacketReceiver reports that
        // through onError.
        String jsonStr = new String(dp.getData(), dp.getOffset() + 16, dp.getLength() - 16, "utf-8");
        JSONObject jo = new JSONObject(jsonStr);
        // Any section may be missing: the maps then stay empty and data stays null.
        if (jo.has("headers")) {
            JSONObject headers = jo.getJSONObject("headers");
            if (headers != null && headers.length() > 0) {
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    this.putHeader(key, headers.getString(key));
                }
            }
        }
        if (jo.has("parameters")) {
            JSONObject parameters = jo.getJSONObject("parameters");

            if (parameters != null && parameters.length() > 0) {
                Iterator<String> keys = parameters.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    this.putParameter(key, parameters.getString(key));
                }
            }
        }

        if (jo.has("data")) {
            this.setData(jo.getString("data"));
        }
    }

    /**
     * 构造一个数据包对象
     *
     * @param address 目标地址
     * @param port    目标端口
     */
    public Packet(InetAddress address, int port) {
        this.address = address;
        this.port = port;

        // Outbound packets start with version 1; the inbound constructor adds no version header of
        // its own.
        setVersion(1);
    }

    public RequestCallback getHandler() {
        return handler;
    }

    public void setHandler(RequestCallback handler) {
        this.handler = handler;
    }

    public RetryLimiter getLimiter() {
        return limiter;
    }

    /**
     * 数据包的类型
     */
    public enum PacketType {
        /**
         * 请求类型
         */
        REQUEST(0x01),

        /**
         * 响应类型
         */
        RESPONSE(0x02);

        final public int code;

        PacketType(int code) {
            this.code = code;
        }

        /**
         * 根据类型值获取
         */
        public static PacketType fromCode(int value) {
            // Only codes 1 and 2 map to types; any other value throws IllegalArgumentException,
            // which isValid turns into false.
            switch (value) {
                case 1:
                    return PacketType.REQUEST;
                case 2:
                    return PacketType.RESPONSE;
                default:
                    throw new IllegalArgumentException("unknown value:" + value);
            }
        }
    }

    /**
     * 设置数据包的报文头
     *
     * @param name  报文头参数名
     * @param value 报文头参数值
     */
    public Packet putHeader(String name, String value) {
        // A later put under the same name replaces the earlier value.
        headers.put(name, value);
        return this;
    }

    /**
     * 获取数据包的报文头值
     *
     * @param name         报文头参数名
     * @param defaultValue 设置默认值
     */
    public String getHeaderOrDefault(String name, String defaultValue) {
        String o = headers.get(name);
        // An empty value counts as absent, so the default is returned for it as well.
        if (!StringUtils.isEmpty(o)) {
            return o;
        }
        return defaultValue;
    }

    /**
     * 设置协议版本
     */
    public Packet setVersion(int version) {
        return this.putHeader("version", String.valueOf(version));
    }

    /**
     * 设置创建时间
     */
    public Packet setCreateTime(long createTime) {
        return this.putHeader("createTime", String.valueOf(createTime));
    }

    /**
     * 设置数据包id
     */
    public Packet setId(String id) {
        return putHeader("id", id);
    }

    /**
     * 设置数据包类型
     */
    public Packet setType(PacketType type) {
        return this.putHeader("type", String.valueOf(type.code));
    }

    /**
     * 设置请求方法
     */
    public Packet setAction(String action) {
        return putHeader("action", action);
    }

    /**
     * 设置参数
     */
    public Packet putParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    /**
     * 设置请求的数据内容
     */
    public Packet setData(String data) {
        this.data = data;
        return this;
    }

    /**
     * 该请求包是否合法
     */
    public boolean isValid() {
        try {
            // Integer.valueOf throws NumberFormatException, a subclass of
            // IllegalArgumentException, on a non-numeric type header, so that case also yields
            // false.
            return address != null && !StringUtils.isEmpty(getId()) && getType() != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * 获取请求头
     */
    public String getHeader(String name) {
        return headers.get(name);
    }

    /**
     * 获取请求id
     *
     * @return 请求id
     */
    public String getId() {
        return getHeader("id");
    }

    /**
     * 获取当前请求的类型
     */
    public PacketType getType() {
        String headerValue = getHeader("type");
        // A missing or empty type header yields null rather than an exception.
        return StringUtils.isEmpty(headerValue) ? null : PacketType.fromCode(Integer.valueOf(headerValue));
    }

    /**
     * 获取目标的方法名
     */
    public String getAction() {
        return getHeader("action");
    }

    /**
     * 获取请求对应的响应包id
     */
    public long getTargetId() {
        // A missing or empty targetId gives -1; a non-numeric one throws NumberFormatException.
        return Long.valueOf(getHeaderOrDefault("targetId", "-1"));
    }

    /**
     * 获取请求创建时间
     */
    public long getCreateTime() {
        // A missing or empty createTime gives 0.
        return Long.valueOf(getHeaderOrDefault("createTime", "0"));
    }

    /**
     * 获取发包超时时间
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * 获取请求的数据内容
     */
    public String getData() {
        return data;
    }

    /**
     * 转成 DatagramPacket
     */
    public DatagramPacket toDatagramPacket() throws UnsupportedEncodingException, JSONException {
        final JSONObject jo = new JSONObject();

        final JSONObject headers = new JSONObject();
        for (Map.Entry<String, String> entry : this.headers.entrySet()) {
            headers.put(entry.getKey(), entry.getValue());
        }

        final JSONObject parameters = new JSONObject();
        for (Map.Entry<String, String> entry : this.parameters.entrySet()) {
            parameters.put(entry.getKey(), entry.getValue());
        }

        jo.put("headers", headers);
        jo.put("parameters", parameters);
        // org.json drops a key whose value is null, so a packet without data is sent with no data
        // field and decodes back to null data.
        jo.put("data", this.data);

        // The salt is made of fresh random bytes on each call, so two encodings of the same packet
        // differ in their first 16 bytes.
        byte[] salt = PacketChecksum.sign();
        byte[] sendData = jo.toString().getBytes("utf-8");
        // scramble the payload
        new ByteScrambler().scramble(sendData);

        // create a datagram packet for sending data
        final byte[] saltedBytes = new byte[salt.length + sendData.length];
        // Bytes 0 to 15 hold the salt and the scrambled JSON follows, which matches the offset of
        // 16 used by the inbound constructor and by PacketChecksum.verify.
        System.arraycopy(salt, 0, saltedBytes, 0, salt.length);
        System.arraycopy(sendData, 0, saltedBytes, salt.length, sendData.length);

        return new DatagramPacket(saltedBytes, saltedBytes.length, address, port);
    }

    @Override
    public String toString() {
        String ip = "address:" + address.getHostAddress();
        String port = "port:" + this.port;
        String headers = "headers:" + this.headers.toString();
        String parameters = "parameters:" + this.parameters.toString();
        String data = "data:" + this.data;
        return ip + "    " + port + "\n" + headers + "\n" + parameters + "\n" + data;
    }
}
