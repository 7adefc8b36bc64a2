package DorneBex;

/**
 * A column read from a DESC statement, or the list of those of one table.
 */
public class ColumnDescription {

    public static ColumnDescription forTable(String table) {
        throw new UnsupportedOperationException("forTable"); //$NON-NLS-1$
    }

    public static ColumnDescription forColumn(String name, Column column) {
        throw new UnsupportedOperationException("forColumn"); //$NON-NLS-1$
    }

    public void add(ColumnDescription column) {
        throw new UnsupportedOperationException("add"); //$NON-NLS-1$
    }

    public int size() {
        throw new UnsupportedOperationException("size"); //$NON-NLS-1$
    }

    public ColumnDescription get(int index) {
        throw new UnsupportedOperationException("get"); //$NON-NLS-1$
    }

    public boolean isResolved() {
        throw new UnsupportedOperationException("isResolved"); //$NON-NLS-1$
    }

    public String getTypeName() {
        throw new UnsupportedOperationException("getTypeName"); //$NON-NLS-1$
    }
}
