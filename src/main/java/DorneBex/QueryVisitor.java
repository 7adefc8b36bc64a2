package DorneBex;

/**
 * Walks a SELECT and lets a subclass replace its conditions.
 */
public abstract class QueryVisitor {

    // The SELECT being walked.
    protected SelectQuery select;

    public void apply(SqlQuery query) throws Exception {
        throw new UnsupportedOperationException("apply"); //$NON-NLS-1$
    }

    protected Condition visitCondition(Condition cond) throws Exception {
        return cond;
    }
}
