/*
 * Guesses a file's text encoding with the chardet detector and falls back to a caller-supplied
 * default whenever it cannot.
 */
package bravevex.lonicera.util2;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.mozilla.intl.chardet.CharsetDetector;

/**
 * 编码探测器
 */
public class EncodingDetector {

    public static String detectEncoding(File source, int smartDetectionLimit, String defaultEncoding) {
        try {
            String encoding = CharsetDetector.detectCharset(source);
            // Both an empty result and the detector's "nomatch" answer are treated as no
            // detection.
            if (TextUtils.isEmpty(encoding) || "nomatch".equals(encoding)) {
                return defaultEncoding;
            }
            return encoding;
        } catch (IOException e) {
            e.printStackTrace();
            return defaultEncoding;
        }
    }

}
