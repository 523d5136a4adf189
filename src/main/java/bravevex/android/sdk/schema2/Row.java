/*
 * Holds one table row as parallel arrays of column names and values, filled slot by slot through
 * addColumn, and captures the key column's value as it is added. diff builds a smaller Row holding
 * the key plus the columns whose values differ from another row. RowList indexes rows by
 * getKeyValue, and the row statements read names, values and key through the getters.
 */
package bravevex.android.sdk.schema2;

import java.util.Arrays;

import bravevex.lonicera.util2.ObjectUtils;

public class Row {

    private String keyColumn;
    private final String[] columnNames;
    private final Object[] columnValues;
    private Object keyValue;
    /**
     * Next free slot for addColumn; adding more columns than the constructor length throws
     * ArrayIndexOutOfBoundsException.
     */
    private int valueIndex = 0;

    /**
     * length fixes getColumnCount from the start, so slots not yet filled read back as null names
     * and null values.
     */
    public Row(String keyColumn, int length) {
        this.keyColumn = keyColumn;
        columnNames = new String[length];
        columnValues = new Object[length];
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public String getColumnName(int location) {
        return columnNames[location];
    }

    public Row diff(Row right) {
        // Column i here is compared with column i of right, so both rows must list the same
        // columns in the same order. The key column is always marked, so a count of 1 means
        // nothing else changed and null is returned. Example: (id=1,a="x",b=3) against
        // (id=1,a="x",b=4) marks id and b, giving count 2 and Row(id=1,b=3) with this row's
        // values.
        boolean[] diff = new boolean[getColumnCount()];
        int count = 0;
        for (int i = 0; i < diff.length; i++) {
            if (columnNames[i].equals(keyColumn)) {
                diff[i] = true;
            } else {
                diff[i] = !ObjectUtils.isEqual(columnValues[i], right.getColumnValue(i));
            }
            if (diff[i]) {
                count++;
            }
        }
        if (count <= 1) {   //only key value diff
            return null;
        }

        Row row = new Row(keyColumn, count);
        for (int i = 0; i < diff.length; i++) {
            if (!diff[i]) {
                continue;
            }
            row.addColumn(columnNames[i], columnValues[i]);
        }
        return row;
    }

    /**
     * keyValue is overwritten each time a column named keyColumn is added, so the last such value
     * wins.
     */
    public void addColumn(String columnName, Object columnValue) {
        columnNames[valueIndex] = columnName;
        columnValues[valueIndex] = columnValue;
        if (keyColumn.equals(columnName)) {
            keyValue = columnValue;
        }
        valueIndex++;
    }

    public Object getKeyValue() {
        return keyValue;
    }

    public Object getColumnValue(int location) {
        return columnValues[location];
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public boolean equals(Object obj) {
        // Only values are compared, in order; names and key column are ignored, and hashCode
        // follows the same values.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Row other = (Row) obj;
        if (!Arrays.equals(columnValues, other.columnValues))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        for (int i = 0; i < columnValues.length; i++) {
            result = prime * result + ((columnValues[i] == null) ? 0 : columnValues[i].hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        return Arrays.toString(columnValues);
    }

}
