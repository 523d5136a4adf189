package bravevex.android.sdk.csv;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Writes CSV records. A field holding the delimiter, a quote or a line break is quoted, with its
 * quotes doubled; a null field is written empty. Records end with CRLF.
 */
public class CsvWriter {

    private final Writer writer;

    private final char delimiter;

    private boolean firstField = true;

    public CsvWriter(OutputStream outputStream, char delimiter, Charset charset) {
        this.writer = new BufferedWriter(new OutputStreamWriter(outputStream, charset));
        this.delimiter = delimiter;
    }

    public void writeField(String value) throws IOException {
        if (!firstField) {
            writer.write(delimiter);
        }
        firstField = false;
        if (value == null) {
            return;
        }
        if (value.indexOf(delimiter) < 0 && value.indexOf('"') < 0
                && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            writer.write(value);
            return;
        }
        writer.write('"');
        writer.write(value.replace("\"", "\"\""));
        writer.write('"');
    }

    public void writeFields(String[] values) throws IOException {
        for (String value : values) {
            writeField(value);
        }
    }

    public void endRecord() throws IOException {
        writer.write("\r\n");
        firstField = true;
    }

    /**
     * Flushes and closes the writer and the stream under it.
     */
    public void close() throws IOException {
        writer.close();
    }
}
