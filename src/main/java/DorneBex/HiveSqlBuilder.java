package DorneBex;

/**
 * The SQL builder of Hive and Spark SQL, writing values with the connection's encoder.
 */
class HiveSqlBuilder extends SqlBuilder {

    // Hive and Spark SQL quote identifiers with backticks.
    static final SqlOptions DIALECT = new SqlOptions("`"); //$NON-NLS-1$

    HiveSqlBuilder(HiveConnection connection) {
        super(connection.sqlContext.getEncoder(), DIALECT.createOptions());
    }

    // The values of INSERT items, comma separated: each item's value, or the item itself.
    String formatValues(ItemList items) throws Exception {
        StringBuilder buffer = new StringBuilder();
        appendValues(items, buffer);
        return buffer.toString();
    }

    void appendValues(ItemList items, StringBuilder buffer) throws Exception {
        for (int i = 0; i < items.size(); i++) {
            SelectItem item = (SelectItem) items.get(i);
            buffer.append(i > 0 ? ", " : "") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(formatExpression(item.isExpression() ? item.getExpression() : item));
        }
    }
}
