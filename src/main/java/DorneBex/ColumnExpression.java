package DorneBex;

/**
 * A column of a query, optionally of a named table; with a value, an INSERT column and the value
 * it is given.
 */
public class ColumnExpression extends SelectItem {

    public ColumnExpression(String name, Expression value) {
        super(null, name, null, value);
    }

    // A column of a query, of the named table when there is one.
    public ColumnExpression(TableRef table, String name) {
        super(table, name, null, null);
    }

    public String getTableName() {
        return getTable() == null ? null : getTable().getName();
    }
}
