package DorneBex;

/**
 * Reads a column type of a DESC statement.
 */
final class DescribeTypeParser {

    private DescribeTypeParser() {
    }

    static ColumnDescription parse(String name, String type, String comment, TableRef table, TypeFactory typeFactory) {
        throw new UnsupportedOperationException("parse"); //$NON-NLS-1$
    }
}
