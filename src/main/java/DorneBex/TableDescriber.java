package DorneBex;

/**
 * Reads the columns of a table from its description rows.
 */
public abstract class TableDescriber {

    protected abstract int getRowCount(TableRef table) throws Exception;

    protected abstract ColumnDescription getRow(TableRef table, int index);

    public Column[] readColumns(TableRef table) throws Exception {
        // getRowCount runs the description, so it comes before any getRow.
        int count = getRowCount(table);
        Column[] columns = new Column[count];
        for (int i = 0; i < count; i++) {
            columns[i] = getRow(table, i).getColumn();
        }
        return columns;
    }
}
