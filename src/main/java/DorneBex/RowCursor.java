package DorneBex;

import java.sql.Types;
import java.util.List;

class RowCursor implements ResultCursor {
	private int position = -1;
	private List<String> names;
	private List<Row> rows;
	private Column[] columns;

	/**
	 * names and rows are read by the same index, so names needs an entry for every row.
	 */
	public RowCursor(List<String> names, List<Row> rows, Column[] columns) {
		this.names = names;
		this.rows = rows;
		this.columns = columns;
	}

	@Override
	public boolean isDirty() throws Exception {
		return false;
	}

	@Override
	public boolean next() throws Exception {
		// Past the end the position stays on the last row, so getCell still returns that row after
		// next reports false.
		if (position + 1 >= rows.size()) {
			return false;
		}
		position++;
		return true;
	}

	// Only rewinding to before the first row is supported.
	@Override
	public boolean moveTo(int row) throws Exception {
		if (row == -1){
			position = -1;
			return true;
		}
		return false;
	}

	@Override
	public void close() throws Exception {
		names = null;
		rows = null;
	}

	@Override
	public Column[] getColumns() throws Exception {
		return columns;
	}

	// Column 0 yields the row itself; any other column yields the row's name as a VARCHAR value.
	@Override
	public Object getCell(int column) throws Exception {
		if (position < 0 || position >= rows.size()){
			return null;
		}
		return column == 0 ? rows.get(position) : new TextValue(names.get(position), Types.VARCHAR, false);
	}

	@Override
	public Object getCellAt(int column, int row) throws Exception {
		// The cell comes from the row asked for, whatever the cursor's position.
		if (row < 0 || row >= rows.size()){
			return null;
		}
		return column == 0 ? rows.get(row) : new TextValue(names.get(row), Types.VARCHAR, false);
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public int getFetchSize() throws Exception {
		return 0;
	}

	@Override
	public void setListener(ResultListener listener) {

	}
}
