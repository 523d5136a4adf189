/*
 * Implements the WebDAV calls on one OkHttpClient. Each call starts from request(), which adds the
 * Basic Authorization header last stored by setCredentials. It then runs through execute(), which
 * closes any response outside 200 to 299 and throws SardineException with its status. PROPFIND
 * answers are parsed by SardineUtil into DavResource lists, and exists() turns a 404 into false.
 */
package bravevex.android.sdk.webdav.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import bravevex.android.sdk.webdav.DavResource;
import bravevex.android.sdk.webdav.Sardine;
import bravevex.android.sdk.webdav.util.SardineUtil;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * WebDAV over OkHttp.
 */
public class OkHttpSardine implements Sardine {

    /**
     * Asks only for resourcetype, the only property the multistatus parser looks at.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<D:propfind xmlns:D=\"DAV:\"><D:prop><D:resourcetype/></D:prop></D:propfind>";

    private final OkHttpClient client = new OkHttpClient();

    private String authorization;

    @Override
    public void setCredentials(String username, String password) {
        // A null username clears the header; a null password is sent as empty, and both are
        // encoded as UTF-8 before Base64.
        authorization = username == null ? null
                : Credentials.basic(username, password == null ? "" : password, Charset.forName("UTF-8"));
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    private Response execute(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        // isSuccessful covers 200 to 299, so a 207 multistatus passes.
        if (!response.isSuccessful()) {
            response.close();
            throw new SardineException(request.method() + " " + request.url() + " failed", response.code());
        }
        return response;
    }

    private Response propfind(String url, int depth) throws IOException {
        RequestBody body = RequestBody.create(PROPFIND_BODY, MediaType.parse("text/xml; charset=utf-8"));
        // Depth 0 asks about url alone; depth 1 adds its direct members.
        return execute(request(url).header("Depth", String.valueOf(depth)).method("PROPFIND", body).build());
    }

    @Override
    public List<DavResource> list(String url, int depth) throws IOException {
        Response response = propfind(url, depth);
        try {
            return SardineUtil.parseMultistatus(response.body().byteStream()).getResources();
        } finally {
            response.close();
        }
    }

    @Override
    public InputStream get(String url) throws IOException {
        // The response is not closed here; closing the returned stream releases it.
        return execute(request(url).get().build()).body().byteStream();
    }

    @Override
    public void put(String url, File localFile, String contentType) throws IOException {
        RequestBody body = RequestBody.create(localFile, MediaType.parse(contentType));
        execute(request(url).put(body).build()).close();
    }

    @Override
    public void delete(String url) throws IOException {
        execute(request(url).delete().build()).close();
    }

    @Override
    public void createDirectory(String url) throws IOException {
        // MKCOL is sent without a body.
        execute(request(url).method("MKCOL", null).build()).close();
    }

    @Override
    public boolean exists(String url) throws IOException {
        try {
            // A depth-0 PROPFIND is enough to probe; its body is never read.
            propfind(url, 0).close();
            return true;
        } catch (SardineException e) {
            // Only 404 means absent; other failing statuses, such as 401, still throw.
            if (e.getStatusCode() == 404) {
                return false;
            }
            throw e;
        }
    }
}
