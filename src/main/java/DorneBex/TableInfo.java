/*
 * Holds one table's or view's catalog, schema, name, type, alias, comment, system flag and columns
 * as given at construction. Every field is final, and only schema, name and type are read back.
 */
package DorneBex;

/**
 * A table or view, with its type ("TABLE" or "VIEW") and comment.
 */
public class TableInfo {

    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final String alias;
    private final String description;
    private final boolean system;
    /**
     * The array passed in is kept as given, not copied.
     */
    private final Column[] columns;

    public TableInfo(String catalog, String schema, String name, String type, String alias,
                     String description, boolean system, Column[] columns) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.alias = alias;
        this.description = description;
        this.system = system;
        this.columns = columns;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }
}
