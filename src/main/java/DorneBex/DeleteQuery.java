package DorneBex;

/**
 * A DELETE FROM one table.
 */
public class DeleteQuery extends TableQuery {

    public DeleteQuery(TableRef table) {
        super(table);
    }

    public Condition getCondition() {
        throw new UnsupportedOperationException("getCondition"); //$NON-NLS-1$
    }
}
