package DorneBex;

import java.util.ArrayList;
import java.util.List;

import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TColumn;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TOperationHandle;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TRowSet;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TTableSchema;
import XdepsXsparksqlX230X8771.org.apache.thrift.TBase;

/**
 * The cursor of protocol 5 and up, whose pages come as columns: a list of values and a bitmap of
 * the nulls for each column.
 */
class ColumnarResultCursor extends ThriftResultCursor {

    ColumnarResultCursor(SqlQuery query, TTableSchema schema, TOperationHandle operHandle,
                         HiveConnection connection, int pageSize, int resultQueueSize,
                         ResultSettings resultSettings, HiveSqlContext sqlContext) {
        super(query, schema, operHandle, connection, pageSize, resultQueueSize, resultSettings, sqlContext);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected List<Object[]> readRows(TRowSet rowSet) {
        List<Object[]> rows = new ArrayList<Object[]>();
        if (!rowSet.isSetColumns()) {
            return rows;
        }
        List<TColumn> columns = rowSet.getColumns();
        for (int c = 0; c < columns.size(); c++) {
            // Each column is a struct of field 1, the values, and field 2, the null bitmap.
            TBase column = (TBase) columns.get(c).getFieldValue();
            List values = (List) column.getFieldValue(column.fieldForId(1));
            byte[] nulls = (byte[]) column.getFieldValue(column.fieldForId(2));
            for (int r = 0; r < values.size(); r++) {
                if (rows.size() <= r) {
                    rows.add(new Object[columns.size()]);
                }
                // Bit r of the bitmap, lowest bit first in each byte, marks a null.
                boolean isNull = nulls != null && r / 8 < nulls.length && (nulls[r / 8] & (1 << (r % 8))) != 0;
                rows.get(r)[c] = isNull ? null : values.get(r);
            }
        }
        return rows;
    }
}
