package DorneBex;

/**
 * The part of a statement that works on one table.
 */
public class TableQuery {

    private TableRef table;

    public TableQuery(TableRef table) {
        this.table = table;
    }

    public TableRef getTable() {
        return this.table;
    }

    public String getQualifiedName() {
        throw new UnsupportedOperationException("getQualifiedName"); //$NON-NLS-1$
    }
}
