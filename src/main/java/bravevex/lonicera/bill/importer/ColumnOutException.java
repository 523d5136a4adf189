/*
 * Checked exception that records the row, the requested column and the row's column count when an
 * import asks for a column that the row does not have.
 */
package bravevex.lonicera.bill.importer;

/**
 * 导入时，指定的列超出了该行的列数
 */
public class ColumnOutException extends Exception {

    private final int rowIndex;

    private final int columnIndex;

    private final int columnCount;

    /**
     * @param rowIndex    行号，从0开始
     * @param columnIndex 指定的列，从1开始
     * @param columnCount 该行的列数
     */
    public ColumnOutException(int rowIndex, int columnIndex, int columnCount) {
        // No message is given to Exception, so getMessage() is null and the details are available
        // only through the getters.
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.columnCount = columnCount;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public int getColumnCount() {
        return columnCount;
    }
}
