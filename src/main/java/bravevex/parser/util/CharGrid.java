/*
 * Sparse character canvas stored in a Table keyed by row and column. setText writes left to right,
 * and toString prints the bounding box with spaces in unset cells.
 */
package bravevex.parser.util;

import java.util.Collections;

public class CharGrid {

    private Table<Integer, Integer, Character> table = new Table<>();

    public int charAt(int row, int col) {
        // Negative coordinates are rejected; an unset cell reads as -1.
        if (row < 0 || col < 0) {
            throw new IllegalArgumentException();
        }
        Character ch = table.get(row, col);
        if (ch == null) {
            return -1;
        }
        return ch;
    }

    public void setChar(int row, int col, char c) {
        if (row < 0 || col < 0) {
            throw new IllegalArgumentException();
        }
        table.put(row, col, c);
    }

    /**
     * Writes one character per column from col on, overwriting anything already there.
     */
    public void setText(int row, int col, String text) {
        for (int i = 0; i < text.length(); i++) {
            setChar(row, col++, text.charAt(i));
        }
    }

    // 将暂存打印
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // The size comes from the largest keys written; a grid with nothing written throws
        // NoSuchElementException here.
        int rowCount = Collections.max(table.getRowKeys()) + 1;
        int colCount = Collections.max(table.getColumnKeys()) + 1;
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < colCount; j++) {
                int ch = charAt(i, j);
                if (ch == -1) {
                    buffer.append(" ");
                } else {
                    buffer.append((char) ch);
                }
            }
            // No newline follows the last row.
            if (i == rowCount - 1) {
                continue;
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }
}
