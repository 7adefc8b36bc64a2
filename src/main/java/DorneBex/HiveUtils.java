package DorneBex;

/**
 * Helpers HiveDataContext shares with its transports, statements and batches.
 */
class HiveUtils {

    /**
     * Copies the connection properties the transports read into their config: the Timeout, given
     * in seconds, becomes "timeout" in milliseconds; "port" is the port, or the comma list of the
     * ports of the hosts that failover and discovery write into "server".
     */
    static void configure(TransportConfig config, ConnectionContext context) {
        config.set("port", context.getProperty("port")); //$NON-NLS-1$ //$NON-NLS-2$
        config.set("timeout", String.valueOf(CoreUtils.toInt(context.getProperty("Timeout"), 60) * 1000)); //$NON-NLS-1$
    }

    /**
     * The table's columns, in table order. A data context of its own is opened on the context for
     * them and closed again.
     */
    static Column[] getColumns(ConnectionContext context, String catalog, String schema, String table)
            throws Exception {
        HiveDataContext data = new HiveDataContext(context);
        data.open();
        try {
            return data.getColumns(catalog, schema, table, null);
        } finally {
            data.close();
        }
    }

    /**
     * Writes the parameters, as literals, in place of the ? marks of the text, in order. Marks
     * inside quotes and comments are text, and marks past the last parameter stay.
     */
    static String bindParameters(String sql, ParameterList params) throws Exception {
        if (params == null || params.isEmpty()) {
            return sql;
        }
        ValueEncoder encoder = new ValueEncoder();
        StringBuilder result = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            int end = i + 1;
            if (c == '\'' || c == '"' || c == '`') {
                while (end < sql.length() && sql.charAt(end) != c) {
                    end += (sql.charAt(end) == '\\' && c != '`') ? 2 : 1;
                }
                end = Math.min(end + 1, sql.length());
            } else if (sql.startsWith("--", i)) { //$NON-NLS-1$
                end = sql.indexOf('\n', i);
                end = end < 0 ? sql.length() : end;
            } else if (sql.startsWith("/*", i)) { //$NON-NLS-1$
                end = sql.indexOf("*/", i + 2); //$NON-NLS-1$
                end = end < 0 ? sql.length() : end + 2;
            } else if (c == '?' && next < params.size()) {
                Parameter param = params.get(next++);
                result.append(encoder.encode(param.getType(), param.getValue()));
                i = end;
                continue;
            }
            result.append(sql, i, end);
            i = end;
        }
        return result.toString();
    }

    /**
     * Binds the parameters to the ? marks of the model, in order; the values are encoded when its
     * SQL is written.
     */
    static void bindParameters(SqlQuery query, ParameterList params, ValueEncoder encoder) throws Exception {
        for (int i = 0; i < query.getParameters().size() && i < params.size(); i++) {
            Parameter param = params.get(i);
            query.getParameters().get(i).bind(new ConstantValue(param.getType(), param.getValue()));
        }
    }

    // The Thrift CLI protocol has no call for privileges, so none are reported.
    static TablePrivilege[] getTablePrivileges(HiveSqlContext sqlContext, String catalog, String schema,
                                               String tableNamePattern) throws Exception {
        return new TablePrivilege[0];
    }
}
