/*
 * Performs one blocking HTTP exchange over HttpURLConnection for a Request. execute opens the
 * connection, where timeouts, an Accept-Language header and the request's headers are set before
 * configureMethod chooses the verb and writes any body. It then reads the status code and body,
 * unzipping gzip responses. Every header must be set before the body stream is opened or connect
 * is called, since the connection rejects changes after that.
 */
package bravevex.android.sdk.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.util2.FileUtils2;
import bravevex.lonicera.util2.LocaleUtils2;

/**
 * Http操作类
 */
public class HttpTransport {

    private HttpURLConnection openConnection(URL url, Request<?> request)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(request.getConnectTimeout());
        connection.setReadTimeout(request.getReadTimeout());
        // Uses the app's chosen locale when the application instance exists, else the JVM default.
        Locale locale = null;
        if (LoniceraApplication.getInstance() != null) {
            locale = LocaleUtils2.getLocale(LoniceraApplication.getInstance());
        } else {
            locale = Locale.getDefault();
        }
        // Gives a value like "zh-CN" for a locale with a country, or just the language such as
        // "en" when the country is empty.
        String acceptLang = locale.getCountry().length() == 0 ? locale.getLanguage()
                : locale.getLanguage() + "-" + locale.getCountry();
        connection.setRequestProperty("Accept-Language", acceptLang);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        HashMap<String, String> headersToAdd = new HashMap<String, String>();
        headersToAdd.putAll(request.getHeaders());
        for (String headerName : headersToAdd.keySet()) {
            connection.addRequestProperty(headerName,
                    headersToAdd.get(headerName));
        }
        configureMethod(connection, request);
        connection.connect();
        return connection;
    }

    /**
     * Maps the numeric method code to a verb: 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 HEAD, 5 OPTIONS, 6
     * TRACE, and -1 picks POST only when there is a body; any other code throws
     * IllegalStateException.
     */
    private void configureMethod(HttpURLConnection connection, Request<?> request)
            throws IOException {
        switch (request.getMethod()) {
            case 0:
                connection.setRequestMethod("GET");
                break;
            case 3:
                connection.setRequestMethod("DELETE");
                break;
            case 2:
                connection.setRequestMethod("PUT");
                writeBody(connection, request);
                break;
            case 1:
                connection.setRequestMethod("POST");
                writeBody(connection, request);
                break;
            case 4:
                connection.setRequestMethod("HEAD");
                break;
            case 5:
                connection.setRequestMethod("OPTIONS");
                break;
            case 6:
                connection.setRequestMethod("TRACE");
                break;
            // Without a body nothing is set here, so the connection keeps HttpURLConnection's
            // default GET.
            case -1: {
                // 有请求体时以POST发送，否则保持默认方法
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.addRequestProperty("Content-Type",
                            request.getContentType());
                    DataOutputStream out = new DataOutputStream(
                            connection.getOutputStream());
                    out.write(body);
                    out.close();
                }
            }
            break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    /**
     * A status of 400 or more makes getInputStream throw, so the error stream is read instead,
     * letting error bodies reach the caller.
     */
    private byte[] readResponseBody(HttpURLConnection connection)
            throws IOException {
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            inputStream = connection.getErrorStream();
        }
        String contentEncoding = connection.getHeaderField("Content-Encoding");
        // The header check ignores case; other encodings are passed through undecoded.
        if ("gzip".equalsIgnoreCase(contentEncoding)) {
            inputStream = new GZIPInputStream(inputStream);
        }
        byte[] bytes = FileUtils2.readBytes(inputStream);
        return bytes;
    }

    /**
     * Writes the form body for PUT and POST; with no params getBody is null and the request goes
     * out without a body.
     */
    private void writeBody(HttpURLConnection connection, Request<?> request)
            throws IOException {
        byte[] body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type",
                    request.getContentType());
            DataOutputStream out = new DataOutputStream(
                    connection.getOutputStream());
            out.write(body);
            out.close();
        }
    }

    /**
     * Blocks the calling thread. The connection is disconnected only when reading the status or
     * body fails, and the IOException is rethrown so Transport can retry or fall back to the
     * cache.
     */
    public HttpResponse execute(Request<?> request) throws IOException {
        String url = request.getUrl();
        HttpURLConnection connection = openConnection(new URL(url), request);
        try {
            int responseCode = connection.getResponseCode();
            byte[] response = readResponseBody(connection);
            return new HttpResponse(responseCode, response);
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }
}
