package DorneBex;

/**
 * A SELECT on one table.
 */
public class SelectQuery extends TableQuery {

    public SelectQuery(TableRef table) {
        super(table);
    }

    public ItemList getSelectItems() {
        throw new UnsupportedOperationException("getSelectItems"); //$NON-NLS-1$
    }

    public Condition getWhere() {
        throw new UnsupportedOperationException("getWhere"); //$NON-NLS-1$
    }

    public ItemList getOrderBy() {
        throw new UnsupportedOperationException("getOrderBy"); //$NON-NLS-1$
    }

    public ItemList getGroupBy() {
        throw new UnsupportedOperationException("getGroupBy"); //$NON-NLS-1$
    }

    public ItemList getJoins() {
        throw new UnsupportedOperationException("getJoins"); //$NON-NLS-1$
    }

    public Expression getLimit() {
        throw new UnsupportedOperationException("getLimit"); //$NON-NLS-1$
    }

    public Expression getOffset() {
        throw new UnsupportedOperationException("getOffset"); //$NON-NLS-1$
    }
}
