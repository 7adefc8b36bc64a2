/*
 * Turns one page of a Thrift TRowSet, which carries its data row by row, into a list of Object
 * arrays that ThriftResultCursor, the class it extends, receives through the readRows override;
 * the constructor only passes its arguments on.
 */
package DorneBex;

import java.util.ArrayList;
import java.util.List;

import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TColumnValue;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TOperationHandle;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TRow;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TRowSet;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TTableSchema;

/**
 * The cursor of the protocols below 5, whose pages come as rows of values.
 */
class RowResultCursor extends ThriftResultCursor {

    RowResultCursor(SqlQuery query, TTableSchema schema, TOperationHandle operHandle,
                    HiveConnection connection, int pageSize, int resultQueueSize,
                    ResultSettings resultSettings, HiveSqlContext sqlContext) {
        super(query, schema, operHandle, connection, pageSize, resultQueueSize, resultSettings, sqlContext);
    }

    @Override
    protected List<Object[]> readRows(TRowSet rowSet) {
        List<Object[]> rows = new ArrayList<Object[]>();
        // Rows keep the order of the row set, and an empty row set yields an empty list.
        for (TRow row : rowSet.getRows()) {
            List<TColumnValue> values = row.getColVals();
            // Each array is as wide as its own row's value list, so no fixed column count is
            // imposed here.
            Object[] cells = new Object[values.size()];
            for (int c = 0; c < cells.length; c++) {
                // A value struct (TStringValue, TI32Value, ...) without its field 1 set is a null.
                cells[c] = firstField(values.get(c).getFieldValue());
            }
            rows.add(cells);
        }
        return rows;
    }
}
