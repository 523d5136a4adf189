package bravevex.android.sdk.csv;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV file one record at a time. A quoted field may hold the delimiter, line breaks and
 * doubled quotes; CRLF, CR and LF all end a record.
 */
public class CsvFileReader {

    private final Reader reader;

    private final char delimiter;

    private final List<String> fields = new ArrayList<String>();

    /**
     * One character read ahead, or -2 when none is waiting.
     */
    private int pushedBack = -2;

    public CsvFileReader(String fileName, char delimiter, Charset charset) throws IOException {
        this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), charset));
        this.delimiter = delimiter;
    }

    private int read() throws IOException {
        if (pushedBack != -2) {
            int c = pushedBack;
            pushedBack = -2;
            return c;
        }
        return reader.read();
    }

    /**
     * Reads the next record into the fields; false at the end of the file.
     */
    public boolean readRecord() throws IOException {
        fields.clear();
        int c = read();
        if (c == -1) {
            return false;
        }
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true) {
            if (quoted) {
                if (c == -1) {
                    break;
                }
                if (c == '"') {
                    int next = read();
                    if (next == '"') {
                        field.append('"');
                    } else {
                        quoted = false;
                        pushedBack = next;
                    }
                } else {
                    field.append((char) c);
                }
            } else if (c == '"' && field.length() == 0) {
                quoted = true;
            } else if (c == delimiter) {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\r' || c == '\n' || c == -1) {
                if (c == '\r') {
                    int next = read();
                    if (next != '\n') {
                        pushedBack = next;
                    }
                }
                break;
            } else {
                field.append((char) c);
            }
            c = read();
        }
        fields.add(field.toString());
        return true;
    }

    public int getColumnCount() {
        return fields.size();
    }

    /**
     * The field at index, from 0, of the current record; "" past its last field.
     */
    public String get(int index) {
        if (index < 0 || index >= fields.size()) {
            return "";
        }
        return fields.get(index);
    }

    public void close() throws IOException {
        reader.close();
    }
}
