/*
 * Writes a small Chinese CSV to temporary files as UTF-8 and as GBK. It checks that
 * EncodingDetector.detectEncoding names a charset under which each file reads back, and that a
 * file that cannot be read yields the given default.
 */
package bravevex.lonicera.util2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncodingDetectorTest {

    private static final String CSV = "日期,类型,金额,备注\n2023-01-05,支出,12.50,午餐\n2023-01-06,收入,3000,工资\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String charset) throws IOException {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(CSV.getBytes(charset));
        }
        return file;
    }

    @Test
    public void tellsGbkFromUtf8SoTheCsvReadsBack() throws Exception {
        File utf8 = write("UTF-8");
        File gbk = write("GBK");

        // Each call passes the other file's charset as the default, so a right answer cannot come
        // from the fallback.
        String utf8Name = EncodingDetector.detectEncoding(utf8, 1024, "gbk");
        String gbkName = EncodingDetector.detectEncoding(gbk, 1024, "utf-8");

        assertEquals("UTF-8", utf8Name);
        // The GBK result is checked by decoding the file rather than by its spelling, so any name
        // of that charset passes.
        assertEquals(CSV, new String(Files.readAllBytes(gbk.toPath()), gbkName));
    }

    @Test
    public void unreadableFileGivesTheDefault() {
        assertEquals("utf-8", EncodingDetector.detectEncoding(new File(folder.getRoot(), "missing.csv"), 1024, "utf-8"));
    }
}
