package DorneBex;

/**
 * An item of a select list or of an INSERT column list.
 */
public class SelectItem extends Expression {

    private final TableRef table;
    private final String name;
    private final String alias;
    private final Expression expression;

    public SelectItem(TableRef table, String name, String alias, Expression expression) {
        this.table = table;
        this.name = name;
        this.alias = alias;
        this.expression = expression;
    }

    public TableRef getTable() {
        return this.table;
    }

    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    // Whether the item carries a value expression (an INSERT column with its value).
    public boolean isExpression() {
        return this.expression != null;
    }

    public Expression getExpression() {
        return this.expression;
    }
}
