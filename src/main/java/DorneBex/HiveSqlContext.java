package DorneBex;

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

    Hashtable<String, ColumnGroup> getTableColumns(TableQuery tableQuery) throws Exception {
        throw new UnsupportedOperationException("getTableColumns"); //$NON-NLS-1$
    }
}
