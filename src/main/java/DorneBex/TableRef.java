package DorneBex;

/**
 * A table a query names, or a table function such as NativeQuery(...).
 */
public class TableRef {

    private final String catalog;
    private final String schema;
    private final String name;
    private FunctionItem function;

    public TableRef(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    // A table function, named as its function.
    TableRef(FunctionItem function) {
        this(null, null, function.getName());
        this.function = function;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getName() {
        return this.name;
    }

    public boolean isFunction() {
        return this.function != null;
    }

    public FunctionItem getFunction() {
        return this.function;
    }
}
