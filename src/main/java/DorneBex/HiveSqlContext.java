package DorneBex;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * The SQL context of one HiveConnection: its value encoder, its type factory and the columns of
 * the tables its queries name.
 */
class HiveSqlContext implements SqlContext {

    private final HiveConnection connection;
    private final ConnectionContext context;
    private final ValueEncoder encoder = new ValueEncoder();
    private final TypeFactory typeFactory = new TypeFactory();

    HiveSqlContext(HiveConnection connection, ConnectionContext context) {
        this.connection = connection;
        this.context = context;
    }

    @Override
    public ValueEncoder getEncoder() {
        return this.encoder;
    }

    TypeFactory getTypeFactory() {
        return this.typeFactory;
    }

    // The columns of the query's table, in table order, under the table's name.
    Hashtable<String, ColumnGroup> getTableColumns(TableQuery tableQuery) throws Exception {
        TableRef table = tableQuery.getTable();
        ColumnGroup group = new ColumnGroup();
        group.addAll(Arrays.asList(HiveUtils.getColumns(this.context, table.getCatalog(), table.getSchema(), table.getName())));
        Hashtable<String, ColumnGroup> columns = new Hashtable<String, ColumnGroup>();
        columns.put(table.getName(), group);
        return columns;
    }
}
