package DorneBex;

/**
 * The SQL builder of Hive and Spark SQL.
 */
class HiveSqlBuilder extends SqlBuilder {

    // Hive and Spark SQL quote identifiers with backticks.
    static final SqlOptions DIALECT = new SqlOptions("`"); //$NON-NLS-1$

    HiveSqlBuilder(HiveConnection connection) {
    }

    String formatValues(ItemList items) throws Exception {
        throw new UnsupportedOperationException("formatValues"); //$NON-NLS-1$
    }

    void appendValues(ItemList items, StringBuilder buffer) throws Exception {
        throw new UnsupportedOperationException("appendValues"); //$NON-NLS-1$
    }

    String formatCondition(Condition condition) throws Exception {
        throw new UnsupportedOperationException("formatCondition"); //$NON-NLS-1$
    }
}
