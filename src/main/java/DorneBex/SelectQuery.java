/*
 * Holds the parts of a SELECT that the parser fills in through package-private setters, namely
 * select items, WHERE, GROUP BY, ORDER BY, LIMIT and OFFSET, which SqlBuilder reads back to write
 * the statement.
 */
package DorneBex;

/**
 * A SELECT on one table.
 */
public class SelectQuery extends TableQuery {

    /**
     * A key of ORDER BY and its direction.
     */
    public static class OrderItem extends SelectItem {
        private final boolean descending;

        public OrderItem(Expression key, boolean descending) {
            // No table, name or alias: the sort key rides in the expression slot, which is what
            // SqlBuilder formats for an order item.
            super(null, null, null, key);
            this.descending = descending;
        }

        public boolean isDescending() {
            return this.descending;
        }
    }

    /**
     * The lists start empty rather than null until a setter replaces them; the condition, limit
     * and offset stay null when the clause is absent.
     */
    private ItemList selectItems = new ItemList();
    private Condition where;
    private ItemList groupBy = new ItemList();
    private ItemList orderBy = new ItemList();
    private Expression limit;
    private Expression offset;

    public SelectQuery(TableRef table) {
        super(table);
    }

    public ItemList getSelectItems() {
        return this.selectItems;
    }

    void setSelectItems(ItemList selectItems) {
        this.selectItems = selectItems;
    }

    public Condition getWhere() {
        return this.where;
    }

    void setWhere(Condition where) {
        this.where = where;
    }

    public ItemList getOrderBy() {
        return this.orderBy;
    }

    void setOrderBy(ItemList orderBy) {
        this.orderBy = orderBy;
    }

    public ItemList getGroupBy() {
        return this.groupBy;
    }

    void setGroupBy(ItemList groupBy) {
        this.groupBy = groupBy;
    }

    // The model holds one table, so there are never joins.
    public ItemList getJoins() {
        return new ItemList();
    }

    public Expression getLimit() {
        return this.limit;
    }

    void setLimit(Expression limit) {
        this.limit = limit;
    }

    public Expression getOffset() {
        return this.offset;
    }

    void setOffset(Expression offset) {
        this.offset = offset;
    }
}
