package DorneBex;

/**
 * A result the engine reads row by row: next() moves to the following row, the cells are read by
 * column, from 0.
 */
public interface ResultCursor {

    boolean isDirty() throws Exception;

    boolean next() throws Exception;

    boolean moveTo(int row) throws Exception;

    void close() throws Exception;

    Column[] getColumns() throws Exception;

    Object getCell(int column) throws Exception;

    Object getCellAt(int column, int row) throws Exception;

    int getColumnCount();

    int getFetchSize() throws Exception;

    void setListener(ResultListener listener);

    /**
     * The current row's cell converted to the SQL type (java.sql.Types): text for the character
     * types, Integer, Long, BigDecimal, Double, Boolean, java.sql.Date and java.sql.Timestamp for
     * the others; a missing cell is null.
     */
    default Object getValue(int column, int sqlType) throws Exception {
        throw new UnsupportedOperationException("getValue"); //$NON-NLS-1$
    }
}
