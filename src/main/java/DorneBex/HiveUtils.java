package DorneBex;

/**
 * Helpers HiveDataContext shares with its transports, statements and batches.
 */
class HiveUtils {

    /**
     * Copies the connection properties the transports read into their config: the Timeout, given
     * in seconds, becomes "timeout" in milliseconds.
     */
    static void configure(TransportConfig config, ConnectionContext context) {
        config.set("timeout", String.valueOf(CoreUtils.toInt(context.getProperty("Timeout"), 60) * 1000)); //$NON-NLS-1$
    }

    static Column[] getColumns(ConnectionContext context, String catalog, String schema, String table)
            throws Exception {
        throw new UnsupportedOperationException("getColumns"); //$NON-NLS-1$
    }

    static String bindParameters(String sql, ParameterList params) throws Exception {
        throw new UnsupportedOperationException("bindParameters"); //$NON-NLS-1$
    }

    static void bindParameters(SqlQuery query, ParameterList params, ValueEncoder encoder) throws Exception {
        throw new UnsupportedOperationException("bindParameters"); //$NON-NLS-1$
    }

    static TablePrivilege[] getTablePrivileges(HiveSqlContext sqlContext, String catalog, String schema,
                                               String tableNamePattern) throws Exception {
        throw new UnsupportedOperationException("getTablePrivileges"); //$NON-NLS-1$
    }
}
