package DorneBex;

/**
 * A column of a query, optionally of a named table; with a value, an INSERT column and the value
 * it is given.
 */
public class ColumnExpression extends SelectItem {

    public ColumnExpression(String name, Expression value) {
        super(null, name, null, value);
    }

    public String getTableName() {
        return getTable() == null ? null : getTable().getName();
    }
}
