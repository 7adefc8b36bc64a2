package DorneBex;

import java.util.ArrayList;
import java.util.List;

/**
 * A column read from a DESC statement, or the list of those of one table. A column whose type
 * could not be resolved has no Column, only the type text the server gave.
 */
public class ColumnDescription {

    private final String name;
    private final Column column;
    private final String typeName;
    private final List<ColumnDescription> columns = new ArrayList<ColumnDescription>();

    private ColumnDescription(String name, Column column, String typeName) {
        this.name = name;
        this.column = column;
        this.typeName = typeName;
    }

    public static ColumnDescription forTable(String table) {
        return new ColumnDescription(table, null, null);
    }

    public static ColumnDescription forColumn(String name, Column column) {
        return new ColumnDescription(name, column, null);
    }

    static ColumnDescription unresolved(String name, String typeName) {
        return new ColumnDescription(name, null, typeName);
    }

    public void add(ColumnDescription column) {
        this.columns.add(column);
    }

    public int size() {
        return this.columns.size();
    }

    public ColumnDescription get(int index) {
        return this.columns.get(index);
    }

    public boolean isResolved() {
        return this.column != null;
    }

    public String getTypeName() {
        return this.typeName;
    }

    Column getColumn() {
        return this.column;
    }
}
