/*
 * Holds a table's columns in order and tracks the single primary key column. It also keeps a
 * description string that CreateTableStatement returns as its SQL. Columns go in through addColumn
 * or addColumnAt, both of which reject a second primary key. Equality uses the table name and the
 * column set, ignoring column order.
 */
package bravevex.android.sdk.schema2;

import java.util.ArrayList;
import java.util.List;

public class Table {

    private List<Column> columns;
    private Column primaryKey;
    private String description;

    private String tableName;

    /**
     * size is only the initial list capacity; the table starts with no columns, no primary key and
     * no description.
     */
    public Table(String tableName, int size) {
        columns = new ArrayList<Column>(size);
        this.tableName = tableName;
    }

    public String getDescription() {
        return description;
    }

    public Column getColumn(int location) {
        return columns.get(location);
    }

    public void addColumnAt(int location, Column column) {
        // location must be from 0 to the current count, or ArrayList throws
        // IndexOutOfBoundsException; later columns shift right. The column is inserted before the
        // key check, so on a duplicate key the RuntimeException leaves it in the list.
        columns.add(location, column);
        if (column.primaryKey) {
            if (primaryKey != null) {
                throw new RuntimeException("duplicated primary key:" + column.toString());
            }
            primaryKey = column;
        }
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addColumn(Column column) {
        addColumnAt(columns.size(), column);
    }

    public boolean isEmpty() {
        return columns.isEmpty();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Column getPrimaryKey() {
        return primaryKey;
    }

    public List<Column> getColumns() {
        // Returns the internal list itself, so columns added through it skip the primary key
        // check.
        return columns;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Table other = (Table) obj;
        // Compares name, column count and containment by Column.equals; description and primaryKey
        // are not compared.
        if (tableName == null) {
            if (other.tableName != null)
                return false;
        } else if (!tableName.equals(other.tableName))
            return false;
        if (getColumnCount() != other.getColumnCount())
            return false;
        if (!getColumns().containsAll(other.getColumns()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses column count and name, both of which equals also checks, so equal tables hash
        // alike.
        result = prime * result + ((columns == null) ? 0 : columns.size());
        result = prime * result + ((tableName == null) ? 0 : tableName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            builder.append(columns.get(i).toString());
            builder.append("\n");
        }
        return builder.toString();
    }
}
