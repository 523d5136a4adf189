/*
 * Mirrors one remote WebDAV directory, the server URL plus the root path, through a Sardine client
 * whose credentials are set once in the constructor. connect creates any missing levels of the
 * root path, top level first. getAllFiles lists the root one level deep, drops directories and
 * downloads each remaining file into a local directory. getFile, putFile and deleteFile handle
 * single files by name. Every per-file URL is built by appending the file name to the precomputed
 * rootUrl through appendPath.
 */
package bravevex.android.sdk.webdav;

import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.webdav.impl.OkHttpSardine;
import bravevex.android.sdk.webdav.impl.SardineException;
import bravevex.lonicera.util2.FileUtils2;

public class WebDavFileSystem {
    private final String serverUrl;
    private final String rootPath;
    /**
     * Percent-encoded once at construction, so every per-file operation appends only its own file
     * name to it.
     */
    private final String rootUrl;
    private final Sardine sardine;

    public WebDavFileSystem(String serverUrl, String rootPath, String account, String password) {
        this.serverUrl = serverUrl;
        this.rootPath = rootPath;
        this.rootUrl = appendPath(serverUrl, rootPath);
        this.sardine = new OkHttpSardine();
        this.sardine.setCredentials(account, password);
    }

    private String appendPath(String host, String path) {
        if (TextUtils.isEmpty(path)) {
            return host;
        }
        String[] paths = path.split(File.separator);
        if (paths.length <= 0) {
            return host;
        }
        for (int i = 0; i < paths.length; ++i) {
            String part = paths[i];
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (!host.endsWith("/")) {
                host += "/";
            }
            try {
                // URLEncoder uses form encoding, which turns a space into '+', a literal plus in a
                // URL path; a real '+' is already encoded as %2B, so this replacement only
                // restores spaces as %20.
                host += URLEncoder.encode(part, "utf-8").replace("+", "%20");
            } catch (UnsupportedEncodingException e) {
                host = host + part;
            }
        }
        return host;
    }

    /**
     * Returns the given path and all of its ancestors, ordered from the topmost ancestor down to the path itself.
     *
     * @param path the path to expand
     * @return the list of paths, or null if the path is empty
     */
    private List<String> getPathDescendants(String path) {
        // For "/a/b" the loop yields ["/", "/a", "/a/b"], and for "a/b" it yields ["a", "a/b"],
        // because inserting at index 0 reverses the walk up through the parents.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        List<String> pathDescendants = new ArrayList<>();
        File file = new File(path);
        while (file != null) {
            pathDescendants.add(0, file.getPath());
            file = file.getParentFile();
        }
        return pathDescendants;
    }

    public void connect() throws IOException {
        ensureDirectoryExists();
    }

    public void deleteFile(String fileName) throws IOException {
        String dest = appendPath(rootUrl, fileName);
        sardine.delete(dest);
    }

    public void ensureDirectoryExists() throws IOException {
        List<String> pathDescendants = getPathDescendants(rootPath);
        if (pathDescendants == null || pathDescendants.isEmpty()) {
            return;
        }
        // Goes top-down because a WebDAV collection can only be created inside an existing parent;
        // "/" maps back to serverUrl itself, since appendPath finds no segments in it.
        for (int i = 0; i < pathDescendants.size(); ++i) {
            String path = pathDescendants.get(i);
            String url = appendPath(serverUrl, path);
            if (!sardine.exists(url)) {
                sardine.createDirectory(url);
            }
        }
    }

    public void getAllFiles(File localParentDir, FilenameFilter filter, ProgressListener progressListener) throws IOException {
        if (!localParentDir.exists() && !localParentDir.mkdirs()) {
            throw new FileNotFoundException();
        }
        List<DavResource> resources = null;
        try {
            // Depth 1 returns the root and its direct children only; a 404 means the root does not
            // exist yet, so there is nothing to download.
            resources = sardine.list(rootUrl, 1);
        } catch (SardineException e) {
            if (e.getStatusCode() == 404) {
                return;
            }
            throw e;
        }
        if (resources == null || resources.isEmpty()) {
            return;
        }

        //移出文件夹
        for (int i = 0; i < resources.size(); ++i) {
            DavResource resource = resources.get(i);
            if (resource.isDirectory()) {
                // Decrementing i after the removal makes the next loop pass recheck the entry that
                // shifted into this slot, which would otherwise be skipped.
                resources.remove(i);
                i--;
            }
        }

        for (int i = 0; i < resources.size(); ++i) {
            DavResource resource = resources.get(i);
            if (progressListener != null) {
                // Reported before filtering, so skipped files still advance the count, and total
                // is the number of non-directory entries.
                progressListener.onProgress(i + 1, resources.size());
            }
            String name = resource.getName();
            if (filter != null && !filter.accept(localParentDir, name)) {
                continue;
            }
            File localFile = new File(localParentDir, name);
            // A name containing "../" could resolve outside localParentDir, so such entries are
            // skipped.
            if (!isInsideDirectory(localParentDir, localFile)) {
                continue;
            }
            try {
                getFile(name, localFile);
            } catch (SardineException e) {
                // A file that vanished between the listing and the download is skipped rather than
                // failing the whole batch.
                if (e.getStatusCode() == 404) {
                    continue;
                }
                throw e;
            }
        }
    }

    private boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/dir2" from passing as inside
        // "/data/dir".
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    public void getFile(String fileName, File localFile) throws IOException {
        String dest = appendPath(rootUrl, fileName);
        InputStream stream = sardine.get(dest);
        FileUtils2.writeStream(localFile, stream, false);
    }

    public void putFile(File localFile) throws IOException {
        // A 403 is retried up to three times, four attempts in all: tryCount goes 3, 2, 1, 0, and
        // the fourth 403 is rethrown, as is any other status at once.
        int tryCount = 3;
        while (true) {
            try {
                String dest = appendPath(rootUrl, localFile.getName());
                sardine.put(dest, localFile, "application/octet-stream");
                break;
            } catch (SardineException e) {
                if (e.getStatusCode() == 403 && tryCount > 0) {
                    tryCount--;
                    e.printStackTrace();
                    continue;
                }
                throw e;
            }
        }

    }

    /**
     * current is 1-based, and total counts only the non-directory entries.
     */
    public interface ProgressListener {
        void onProgress(int current, int total);
    }
}
