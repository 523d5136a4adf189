/*
 * Reads '|'-terminated fields in order from a text buffer, keeping a position that moves past each
 * delimiter.
 */
package bravevex.parser.util;

public class FieldReader {
    private int position;
    private StringBuffer data;
    
    public FieldReader() {
        this.data = new StringBuffer(1024);
    }
    
    public FieldReader(String text) {
        this.data = new StringBuffer(text);
    }

    public final int readInt() {
        // A non-numeric field, or a "NULL" field read as null, makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(readField());
    }

    public String readField() {
    	int pos = position;
        while (true) {
            // Every field, the last included, must end with '|', or charAt runs past the end and
            // throws; "3|7|" reads "3" and then "7".
            if (data.charAt(pos) == '|') {
                break;
            }
            pos++;
        }
        String field = data.substring(position, pos);
        position = pos + 1;
        // The literal field NULL stands for a null value.
        if ("NULL".equals(field)) {
            return null;
        }
        return field;
    }

    public String toString() {
        return data.toString();
    }
}
