package DorneBex;

/**
 * Walks a SELECT and lets a subclass replace its conditions.
 */
public abstract class QueryVisitor {

    // The SELECT being walked.
    protected SelectQuery select;

    // Each condition of the WHERE clause is visited after the conditions it joins.
    public void apply(SqlQuery query) throws Exception {
        this.select = query.getSelect();
        if (this.select != null && this.select.getWhere() != null) {
            this.select.setWhere(visit(this.select.getWhere()));
        }
    }

    private Condition visit(Condition cond) throws Exception {
        if (cond.getLeft() instanceof Condition && cond.getRight() instanceof Condition) {
            cond = new Condition(visit((Condition) cond.getLeft()), cond.getOperator(),
                    visit((Condition) cond.getRight()), cond.isNegated());
        }
        return visitCondition(cond);
    }

    protected Condition visitCondition(Condition cond) throws Exception {
        return cond;
    }
}
