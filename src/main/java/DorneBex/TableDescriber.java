package DorneBex;

/**
 * Reads the columns of a table from its description rows.
 */
public abstract class TableDescriber {

    protected abstract int getRowCount(TableRef table);

    protected abstract ColumnDescription getRow(TableRef table, int index);

    public Column[] readColumns(TableRef table) throws Exception {
        throw new UnsupportedOperationException("readColumns"); //$NON-NLS-1$
    }
}
