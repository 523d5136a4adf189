/*
 * Two-key map that stores each value both in row to column maps and in column to row maps. It also
 * keeps row and column keys in first-insertion order and a list of cells, and put keeps all of
 * these in step. toString prints a padded grid with "N" for missing cells. equals and hashCode use
 * only the row maps.
 */
package bravevex.parser.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Table<R, C, V> implements Serializable{
	
	private Map<R, Map<C, V>> rowMap = new HashMap<R, Map<C, V>>();
	private Map<C, Map<R, V>> columnMap = new HashMap<C, Map<R, V>>();
	
	private List<R> rowKeys = new ArrayList<R>();
	private List<C> columnKeys = new ArrayList<C>();
	
	/**
	 * One Cell per stored value, in order of the latest write.
	 */
	private List<Cell<R, C, V>> cells = new ArrayList<Cell<R, C, V>>();

	/**
	 * The widest of the header and the column's values, plus 4; header "a" with value "123" gives
	 * 7.
	 */
	private int columnWidth(int index) {
		int w = columnKeys.get(index).toString().length();
		for (int i = 0; i < rowKeys.size(); i++) {
			if(get(rowKeys.get(i), columnKeys.get(index)) != null){
				w = Math.max(w, get(rowKeys.get(i), columnKeys.get(index)).toString().length());
			}
		}
		w += 4;
		return w;
	}

	/**
	 * The widest row key plus 4, or 4 for an empty table.
	 */
	private int rowHeaderWidth() {
		int w = 0;
		for (R key : getRowKeys()) {
			w = Math.max(w, key.toString().length());
		}
		w += 4;
		return w;
	}
	
	
	/**
	 * Null when either the row or the cell is absent.
	 */
	public V get(R rowkey, C columnKey) {
		Map<C, V> column = rowMap.get(rowkey);
		if (column == null) {
			return null;
		}
		return column.get(columnKey);
	}
	
	
	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<R> getRowKeys() {
		return rowKeys;
	}
	
	
	public void put(R rowKey, C columnKey, V value) {
		if (rowKey == null) {
			throw new NullPointerException("rowKey can't be null");
		}
		if (columnKey == null) {
			throw new NullPointerException("columnKey can't be null");
		}
		if (value == null) {
			throw new NullPointerException("value can't be null");
		}
		Map<C, V> column = rowMap.get(rowKey);
		if (column == null) {
			column = new HashMap<C, V>();
			rowMap.put(rowKey, column);
			// A row key is listed only the first time its row is created.
			rowKeys.add(rowKey);
		}
		V old = column.put(columnKey, value);
		// Writing an equal value returns before the column maps and cells are touched; a new
		// column always has no old value, so it is never skipped here.
		if (value.equals(old)) {// 值未变化，无需再更新列映射和单元格
			return;
		}
		Map<R, V> row = columnMap.get(columnKey);
		if (row == null) {
			row = new HashMap<>();
			columnMap.put(columnKey, row);
			columnKeys.add(columnKey);
		}
		row.put(rowKey, value);
		// The old cell is found by equality of row, column and old value, then the new cell is
		// appended at the end.
		if (old != null) {
			Cell<R, C, V> oldCell = new Cell<R, C, V>(rowKey, columnKey, old);
			cells.remove(oldCell);
		}
		cells.add(new Cell<R, C, V>(rowKey, columnKey, value));
	}
	
	
	public boolean containsRow(R rowKey) {
		// A linear scan of the key list.
		return rowKeys.contains(rowKey);
	}

	public List<C> getColumnKeys() {
		return columnKeys;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(obj instanceof Table){
			@SuppressWarnings("rawtypes")
			Table other = (Table)obj;
			// Only row maps are compared, so tables with the same contents are equal whatever
			// their generic types.
			return rowMap.equals(other.rowMap);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return rowMap.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(Padding.repeat(" ", rowHeaderWidth()));
		for (int i=0; i<columnKeys.size(); i++) {
			builder.append(Padding.pad(columnKeys.get(i).toString(), columnWidth(i)));
		}
		builder.append("\n");
		for (int i=0; i < rowKeys.size(); i++) {
			builder.append(Padding.pad(rowKeys.get(i).toString(), rowHeaderWidth()));
			for(int j=0; j<columnKeys.size(); j++){
				// "N" marks an empty cell.
				builder.append(Padding.pad(get(rowKeys.get(i), columnKeys.get(j)) == null ? "N" : get(rowKeys.get(i), columnKeys.get(j)).toString(), columnWidth(j)));
			}
			builder.append("\n");
		}
		return builder.toString();
	}

	/**
	 * Immutable triple of row, column and value, all non-null; equals and hashCode use all three.
	 */
	public static class Cell<R, C, V> implements Serializable{
		private final R row;
		private final C column;
		private final V value;

		public Cell(R row, C column, V value) {
			if (row == null) {
				throw new NullPointerException("rowKey can't be null");
			}
			if (column == null) {
				throw new NullPointerException("columnKey can't be null");
			}
			if (value == null) {
				throw new NullPointerException("value can't be null");
			}
			this.row = row;
			this.column = column;
			this.value = value;
		}

		public R getRow() {
			return row;
		}

		public C getColumn() {
			return column;
		}

		public V getValue() {
			return value;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof Cell) {
				@SuppressWarnings("rawtypes")
				Cell other = (Cell) obj;
				return Hashes.equal(this.row, other.getRow()) && Hashes.equal(this.column, other.getColumn())
						&& Hashes.equal(this.value, other.getValue());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Hashes.hash(row, column, value);
		}

		@Override
		public String toString() {
			return "(" + row + "," + column + ")=" + value;
		}
	}

}
