package DorneBex;

/**
 * How a SQL builder writes SQL: the identifier quote of its dialect and whether table names go
 * without their catalog. A dialect's options are the pattern its builders' options are made from.
 */
public class SqlOptions {

    private final String quote;
    private boolean tableNameOnly;

    public SqlOptions(String quote) {
        this.quote = quote;
    }

    public SqlOptions createOptions() {
        return new SqlOptions(this.quote);
    }

    // A quote inside the name is doubled, so the name stays one identifier.
    public String quoteIdentifier(String name) {
        return this.quote + name.replace(this.quote, this.quote + this.quote) + this.quote;
    }

    public void setTableNameOnly(boolean tableNameOnly) {
        this.tableNameOnly = tableNameOnly;
    }

    public boolean isTableNameOnly() {
        return this.tableNameOnly;
    }
}
