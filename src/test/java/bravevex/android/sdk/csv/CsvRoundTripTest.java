/*
 * Writes records with CsvWriter in GBK and reads them back with CsvFileReader, checking quoting,
 * line endings, empty fields and the reader's leniency with lone CR or LF and with stray quotes.
 */
package bravevex.android.sdk.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvRoundTripTest {

    /**
     * GBK checks that the writer and reader both use the charset they are given and not a default,
     * since the Chinese headers encode differently in UTF-8.
     */
    private static final Charset GBK = Charset.forName("GBK");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fieldsWithQuotesCommasAndLineBreaksReadBackAsWritten() throws Exception {
        File file = folder.newFile("export.csv");
        CsvWriter writer = new CsvWriter(new FileOutputStream(file), ',', GBK);
        writer.writeFields(new String[]{"类型", "金额", "备注"});
        writer.endRecord();
        writer.writeField("支出");
        writer.writeField("12.5");
        writer.writeField("lunch, \"big\"\nsecond line");
        writer.endRecord();
        // A null field is written as an empty one, the same as "".
        writer.writeField(null);
        writer.writeField("");
        writer.writeField("plain");
        writer.endRecord();
        writer.close();
        // A field with a comma, quote or line break is quoted and its quotes doubled, while an
        // embedded LF stays raw; each record ends in CRLF.
        assertEquals("类型,金额,备注\r\n支出,12.5,\"lunch, \"\"big\"\"\nsecond line\"\r\n,,plain\r\n",
                new String(Files.readAllBytes(file.toPath()), GBK));

        CsvFileReader reader = new CsvFileReader(file.getAbsolutePath(), ',', GBK);
        assertTrue(reader.readRecord());
        assertEquals("类型", reader.get(0));
        assertTrue(reader.readRecord());
        // The quoted line break does not split the record, so it still has three columns.
        assertEquals(3, reader.getColumnCount());
        assertEquals("支出", reader.get(0));
        assertEquals("lunch, \"big\"\nsecond line", reader.get(2));
        assertTrue(reader.readRecord());
        assertEquals(3, reader.getColumnCount());
        assertEquals("", reader.get(0));
        assertEquals("plain", reader.get(2));
        // Asking past the last column gives an empty string and not an exception.
        assertEquals("", reader.get(3));
        assertFalse(reader.readRecord());
        reader.close();
    }

    @Test
    public void readerTakesLoneCrOrLfAndAQuoteInsideAnUnquotedField() throws Exception {
        File file = folder.newFile("in.csv");
        // The input has a lone CR ending the first record, a quote inside an unquoted field, a
        // quoted empty field, an LF ending the second record, and a last record with no line end.
        Files.write(file.toPath(), "a,b\"c\rx,\"\"\ny".getBytes("UTF-8"));
        CsvFileReader reader = new CsvFileReader(file.getAbsolutePath(), ',', Charset.forName("UTF-8"));
        assertTrue(reader.readRecord());
        // A quote that does not open the field is kept as a literal character.
        assertEquals("b\"c", reader.get(1));
        assertTrue(reader.readRecord());
        assertEquals("x", reader.get(0));
        assertEquals("", reader.get(1));
        assertTrue(reader.readRecord());
        // The last record is read even without a closing line break.
        assertEquals("y", reader.get(0));
        assertFalse(reader.readRecord());
        reader.close();
    }
}
