/*
 * Describes a DELETE from one table, with a condition set after construction.
 */
package DorneBex;

/**
 * A DELETE FROM one table.
 */
public class DeleteQuery extends TableQuery {

    /**
     * Null until setCondition is called, which only code in this package can do.
     */
    private Condition condition;

    public DeleteQuery(TableRef table) {
        super(table);
    }

    public Condition getCondition() {
        return this.condition;
    }

    void setCondition(Condition condition) {
        this.condition = condition;
    }
}
