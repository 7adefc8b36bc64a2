package DorneBex;

/**
 * The part of a statement that works on one table.
 */
public class TableQuery {

    private TableRef table;

    public TableQuery(TableRef table) {
        this.table = table;
    }

    public TableRef getTable() {
        return this.table;
    }

    // The table as Spark SQL names it: [schema.]name, each part quoted. The engine's catalog is
    // not the server's, so it is left out.
    public String getQualifiedName() throws Exception {
        SqlOptions options = HiveSqlBuilder.DIALECT.createOptions();
        options.setTableNameOnly(true);
        return new SqlBuilder(null, options).formatTable(this.table);
    }
}
