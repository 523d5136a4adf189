package bravevex.lonicera.activity.image;

import java.io.Serializable;

/**
 * 本地图片条目。The folder loader makes one instance per list, so two items are equal when
 * their paths are equal.
 */
public class ImageItem implements Serializable {
    private final String path;
    /**
     * MediaStore DATE_MODIFIED, in seconds.
     */
    private final int dateModified;
    private final String name;
    private final String mimeType;

    public ImageItem(String path, int dateModified, String name, String mimeType) {
        this.path = path;
        this.dateModified = dateModified;
        this.name = name;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageItem)) {
            return false;
        }
        String other = ((ImageItem) o).path;
        return path == null ? other == null : path.equals(other);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
