package DorneBex;

import java.util.List;

/**
 * One row of values, as a RowCursor hands it out.
 */
public class Row {

    private final Object[] values;

    public Row(List<?> values) {
        this.values = values.toArray();
    }

    public Object get(int column) {
        return this.values[column];
    }
}
