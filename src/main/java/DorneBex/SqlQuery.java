package DorneBex;

/**
 * A SQL statement as the engine hands it in: its text and, where it parses, its model.
 */
public class SqlQuery {

    private final String sql;

    public SqlQuery(String sql) {
        this.sql = sql;
    }

    public static SqlQuery parse(String sql) throws Exception {
        throw new UnsupportedOperationException("parse"); //$NON-NLS-1$
    }

    public static SqlQuery parse(String sql, ParseOptions options) throws Exception {
        throw new UnsupportedOperationException("parse"); //$NON-NLS-1$
    }

    public String getSql() {
        return this.sql;
    }

    public OperationType getOperation() {
        throw new UnsupportedOperationException("getOperation"); //$NON-NLS-1$
    }

    public TableQuery getTableQuery() {
        throw new UnsupportedOperationException("getTableQuery"); //$NON-NLS-1$
    }

    public SelectQuery getSelect() {
        throw new UnsupportedOperationException("getSelect"); //$NON-NLS-1$
    }

    public InsertQuery getInsert() {
        throw new UnsupportedOperationException("getInsert"); //$NON-NLS-1$
    }

    public DeleteQuery getDelete() {
        throw new UnsupportedOperationException("getDelete"); //$NON-NLS-1$
    }
}
