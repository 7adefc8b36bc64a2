package DorneBex;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Builds the in-memory RowCursor of a result the server did not send: no rows, or given rows.
 * Each row's name is the text of its first value.
 */
public class ResultCursorBuilder {

    private Column[] columns = new Column[0];
    private final List<String> names = new ArrayList<String>();
    private final List<Row> rows = new ArrayList<Row>();

    public ResultCursorBuilder(SqlContext context, ResultSettings settings) {
    }

    public ResultCursorBuilder empty() {
        this.columns = new Column[0];
        this.names.clear();
        this.rows.clear();
        return this;
    }

    public ResultCursorBuilder withRows(Column[] columns, Vector<Vector> rows) {
        this.columns = columns;
        for (Vector<?> row : rows) {
            this.rows.add(new Row(row));
            this.names.add(row.isEmpty() || row.get(0) == null ? null : row.get(0).toString());
        }
        return this;
    }

    public ResultCursor build() {
        return new RowCursor(this.names, this.rows, this.columns);
    }
}
