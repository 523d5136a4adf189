/*
 * Keeps rows in insertion order and also in a map keyed by each row's key value, so they can be
 * read by position or by key. addRow and removeRow update both structures together. equals treats
 * the list as a collection whose order does not matter.
 */
package bravevex.android.sdk.schema2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RowList {

    private List<Row> rows;
    private Map<Object, Row> rowsByKey;

    public RowList() {
        rows = new ArrayList<Row>();
        rowsByKey = new HashMap<Object, Row>();
    }

    public RowList(int size) {
        rows = new ArrayList<Row>(size);
        rowsByKey = new HashMap<Object, Row>(size);
    }

    public Row getRow(int location) {
        return rows.get(location);
    }

    public Row getRowByKey(Object key) {
        return rowsByKey.get(key);
    }

    /**
     * A second row with the same key value replaces the first in the map, but both stay in the
     * list; getRowByKey then returns the later one.
     */
    public void addRow(Row row) {
        rows.add(row);
        rowsByKey.put(row.getKeyValue(), row);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int size() {
        return rows.size();
    }

    public void removeRow(Object key) {
        // The row found by key is removed from the list through Row.equals, which compares values
        // only, so the first row in the list with equal values is the one removed.
        Row row = rowsByKey.remove(key);
        if (row != null) {
            rows.remove(row);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when the sizes match and every row of other is contained here by Row.equals; order
        // is ignored.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RowList other = (RowList) obj;
        if (rows.size() != other.rows.size())
            return false;
        if (!rows.containsAll(other.rows))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the size is used: equals ignores order and repeated rows.
        result = prime * result + ((rows == null) ? 0 : rows.size());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            builder.append(rows.get(i).toString() + "\n");
        }
        return builder.toString();
    }

}
