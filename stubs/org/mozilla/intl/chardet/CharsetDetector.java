// Replacement for the CharsetDetector that the app calls but the served jchardet 1.0 lacks, written
// from the app's call over jchardet's nsDetector: it names the charset of a file's bytes.
package org.mozilla.intl.chardet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CharsetDetector {

    /**
     * Reads the file until the detector settles on one charset and returns its name: "ASCII" when
     * every byte is ASCII, else the detector's first candidate, or "nomatch" when it has none.
     */
    public static String detectCharset(File file) throws IOException {
        final String[] found = new String[1];
        nsDetector detector = new nsDetector(nsPSMDetector.ALL);
        detector.Init(new nsICharsetDetectionObserver() {
            @Override
            public void Notify(String charset) {
                found[0] = charset;
            }
        });

        boolean ascii = true;
        boolean done = false;
        byte[] buffer = new byte[4096];
        try (InputStream in = new FileInputStream(file)) {
            int len;
            while (!done && (len = in.read(buffer)) != -1) {
                if (ascii) {
                    ascii = detector.isAscii(buffer, len);
                }
                if (!ascii) {
                    done = detector.DoIt(buffer, len, false);
                }
            }
        }
        detector.DataEnd();

        if (ascii) {
            return "ASCII";
        }
        if (found[0] != null) {
            return found[0];
        }
        return detector.getProbableCharsets()[0];
    }
}
