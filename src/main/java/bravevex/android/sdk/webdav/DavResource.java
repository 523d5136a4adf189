package bravevex.android.sdk.webdav;

/**
 * One resource of a PROPFIND answer: its href and whether it is a folder.
 */
public class DavResource {

    private final String href;

    private final boolean directory;

    public DavResource(String href, boolean directory) {
        this.href = href;
        this.directory = directory;
    }

    /**
     * The last segment of the href's path, percent-decoded.
     */
    public String getName() {
        String path = href;
        try {
            path = new java.net.URI(href).getPath();
        } catch (java.net.URISyntaxException e) {
            // an href with raw characters is used as it is
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean isDirectory() {
        return directory;
    }
}
