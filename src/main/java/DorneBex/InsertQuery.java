package DorneBex;

/**
 * An INSERT INTO one table.
 */
public class InsertQuery extends TableQuery {

    public InsertQuery(TableRef table) {
        super(table);
    }

    public ItemList getItems() {
        throw new UnsupportedOperationException("getItems"); //$NON-NLS-1$
    }

    public ItemList getValueRows() {
        throw new UnsupportedOperationException("getValueRows"); //$NON-NLS-1$
    }
}
