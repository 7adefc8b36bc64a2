package DorneBex;

/**
 * Writes the SQL of a query model.
 */
public class SqlBuilder {

    public void setOptions(SqlOptions options) {
        throw new UnsupportedOperationException("setOptions"); //$NON-NLS-1$
    }

    public void setQuery(TableQuery query) {
        throw new UnsupportedOperationException("setQuery"); //$NON-NLS-1$
    }

    public void setTable(TableRef table) {
        throw new UnsupportedOperationException("setTable"); //$NON-NLS-1$
    }

    public void setSelectItems(ItemList items) {
        throw new UnsupportedOperationException("setSelectItems"); //$NON-NLS-1$
    }

    public void setWhere(Condition where) {
        throw new UnsupportedOperationException("setWhere"); //$NON-NLS-1$
    }

    public void setOrderBy(ItemList orderBy) {
        throw new UnsupportedOperationException("setOrderBy"); //$NON-NLS-1$
    }

    public ResultSettings getResultSettings() {
        throw new UnsupportedOperationException("getResultSettings"); //$NON-NLS-1$
    }

    public String toSql() throws Exception {
        throw new UnsupportedOperationException("toSql"); //$NON-NLS-1$
    }
}
