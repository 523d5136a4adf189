package bravevex.android.sdk.webdav;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A WebDAV client. Every url is a full http(s) URL; a failing HTTP status throws
 * {@link bravevex.android.sdk.webdav.impl.SardineException} with that status.
 */
public interface Sardine {

    /**
     * Sends these credentials (HTTP basic) with every later request.
     */
    void setCredentials(String username, String password);

    /**
     * PROPFIND: the resource at url and, with depth 1, its direct members.
     */
    List<DavResource> list(String url, int depth) throws IOException;

    /**
     * GET: the content at url; the caller closes the stream.
     */
    InputStream get(String url) throws IOException;

    /**
     * PUT: uploads the file to url, replacing what is there.
     */
    void put(String url, File localFile, String contentType) throws IOException;

    /**
     * DELETE: removes the file or folder at url.
     */
    void delete(String url) throws IOException;

    /**
     * MKCOL: creates the folder at url; its parent must exist.
     */
    void createDirectory(String url) throws IOException;

    /**
     * Whether a file or folder is at url.
     */
    boolean exists(String url) throws IOException;
}
