package bravevex.lonicera.api;

/**
 * The one setting that moves every fixed server address of the app: the JVM system property
 * {@code lonicera.server} as host:port. When it is set, the HTTP bases and the UDP address of the
 * message service point at that host and port; unset, the given addresses stay.
 */
public final class ServerAddress {

    public static final String PROPERTY = "lonicera.server";

    private ServerAddress() {
    }

    private static String setting() {
        String server = System.getProperty(PROPERTY);
        return server == null || server.trim().isEmpty() ? null : server.trim();
    }

    /**
     * "http://service.example:14909/app" (or an https address) becomes "http://host:port/app" when
     * the setting is set.
     */
    public static String url(String url) {
        String server = setting();
        return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", "http://" + server);
    }

    public static String host(String host) {
        String server = setting();
        return server == null ? host : server.substring(0, server.lastIndexOf(':'));
    }

    public static int port(int port) {
        String server = setting();
        return server == null ? port : Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
    }
}
