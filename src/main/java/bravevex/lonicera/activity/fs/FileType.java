/*
 * Assigns a `File` to a display category. Directories are detected first; for anything else, the
 * text from the last dot onward is compared, ignoring case, against fixed extension lists in a set
 * order. Names that match no list, or have no dot, fall back to FILE.
 */
package bravevex.lonicera.activity.fs;

import java.io.File;

public enum FileType {

    /**
     * 文件夹
     */
    DIRECTORY,

    /**
     * 文件
     */
    FILE,

    /**
     * 图片
     */
    IMAGE,

    /**
     * 音频
     */
    AUDIO,

    /**
     * 视频
     */
    VIDEO,

    /**
     * 压缩包
     */
    PACKET,

    /**
     * APK文件
     */
    APK,

    PDF, TEXT;

    /**
     * Entries keep the leading dot because `fromFile` extracts the extension including the dot.
     */
    private static String[] IMAGE_EXTENSIONS = {".png", ".gif", ".jpg", ".jpeg", ".bmp"};

    private static String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".ogg", ".midi", ".m4a",};

    private static String[] VIDEO_EXTENSIONS = {".mp4", ".rmvb", ".avi", ".flv",};

    private static String[] PACKET_EXTENSIONS = {".jar", ".rar", ".zip", ".gz", ".img"};

    private static String[] APK_EXTENSIONS = {".apk"};

    private static String[] PDF_EXTENSIONS = {".pdf"};

    private static String[] TEXT_EXTENSIONS = {".txt", ".java", ".c", ".cpp", ".xml", ".log", ".json", ".py", ".csv",
            ".htm", ".html", ".js", ".php", ".jsp", ".asp"};

    /**
     * Examples: "Photo.JPG" gives ".JPG", which matches IMAGE; "backup.tar.gz" gives ".gz", which
     * is PACKET; "README" has no dot and is FILE; ".bashrc" gives the whole name and ends as FILE.
     */
    public static FileType fromFile(File file) {
        if (file.isDirectory()) {
            return FileType.DIRECTORY;
        }

        String filename = file.getName();
        String extension = null;
        int index = filename.lastIndexOf('.');
        if (index >= 0) {
            extension = filename.substring(index);
        }
        if (matchesExtension(IMAGE_EXTENSIONS, extension)) {
            return IMAGE;
        }

        if (matchesExtension(AUDIO_EXTENSIONS, extension)) {
            return AUDIO;
        }

        if (matchesExtension(VIDEO_EXTENSIONS, extension)) {
            return VIDEO;
        }

        if (matchesExtension(PACKET_EXTENSIONS, extension)) {
            return PACKET;
        }

        if (matchesExtension(APK_EXTENSIONS, extension)) {
            return APK;
        }

        if (matchesExtension(PDF_EXTENSIONS, extension)) {
            return PDF;
        }

        if (matchesExtension(TEXT_EXTENSIONS, extension)) {
            return TEXT;
        }

        return FILE;
    }

    /**
     * A null extension (no dot in the name) never matches; otherwise the extension must equal an
     * entry, ignoring case.
     */
    private static boolean matchesExtension(String[] extensions, String extension) {
        if (extension == null) {
            return false;
        }

        for (int i = 0; i < extensions.length; i++) {
            if (extension.equalsIgnoreCase(extensions[i])) {
                return true;
            }
        }

        return false;
    }

}
