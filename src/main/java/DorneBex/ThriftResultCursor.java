/*
 * Turns a Thrift operation's result into a forward-only cursor. The constructor builds the columns
 * from the result schema. next() then pulls pages with FetchResults, each of up to pageSize rows,
 * and walks them a row at a time, with a subclass decoding each page through readRows. Calls on
 * the shared Thrift client run under the connection's lock. close() ends the operation and drops
 * its handle, so no page is fetched after that.
 */
package DorneBex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TCLIServiceConstants;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TCloseOperationReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TColumnDesc;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TFetchOrientation;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TFetchResultsReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TFetchResultsResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TOperationHandle;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TPrimitiveTypeEntry;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TRowSet;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TStatusCode;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TTableSchema;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TTypeQualifierValue;
import XdepsXsparksqlX230X8771.org.apache.thrift.TBase;
import XdepsXsparksqlX230X8771.org.apache.thrift.TFieldIdEnum;

/**
 * The result of a Thrift operation, fetched a page of pageSize rows at a time. The server's
 * hasMoreRows can't be trusted (HiveServer2 always sends false), so the rows end with the first
 * empty page. Closing the cursor closes the operation.
 */
abstract class ThriftResultCursor implements ResultCursor {

    protected final SqlQuery query;
    protected final HiveConnection connection;
    protected final int pageSize;
    /**
     * Set to null by close(); next() then stops once the current page is used up.
     */
    private TOperationHandle operHandle;
    private final Column[] columns;

    /**
     * The cursor starts with an empty page at position -1, so the first next() finds no row left
     * and fetches.
     */
    private List<Object[]> page = Collections.emptyList();
    private int pagePosition = -1;
    private boolean lastPage;

    // Pages are fetched one at a time when the previous one is read, so there is no queue to size.
    ThriftResultCursor(SqlQuery query, TTableSchema schema, TOperationHandle operHandle,
                       HiveConnection connection, int pageSize, int resultQueueSize,
                       ResultSettings resultSettings, HiveSqlContext sqlContext) {
        this.query = query;
        this.operHandle = operHandle;
        this.connection = connection;
        this.pageSize = pageSize;
        this.columns = toColumns(schema, sqlContext.getTypeFactory());
    }

    // The rows of one fetched page, each an array of cells (null where the value is null).
    protected abstract List<Object[]> readRows(TRowSet rowSet);

    /**
     * Each column takes only its first type entry's primitive type. The Thrift type name maps to a
     * java.sql.Types code, and any length, precision and scale qualifiers go to the type factory
     * for the sizes the Column keeps.
     */
    private static Column[] toColumns(TTableSchema schema, TypeFactory typeFactory) {
        List<Column> result = new ArrayList<Column>();
        for (TColumnDesc desc : schema.getColumns()) {
            TPrimitiveTypeEntry entry = desc.getTypeDesc().getTypes().get(0).getPrimitiveEntry();
            String typeName = TCLIServiceConstants.TYPE_NAMES.get(entry.getType());
            int sqlType = HiveTypes.toSqlType(typeName);
            Integer length = null;
            Integer precision = null;
            Integer scale = null;
            if (entry.isSetTypeQualifiers()) {
                java.util.Map<String, TTypeQualifierValue> q = entry.getTypeQualifiers().getQualifiers();
                length = qualifier(q, TCLIServiceConstants.CHARACTER_MAXIMUM_LENGTH);
                precision = qualifier(q, TCLIServiceConstants.PRECISION);
                scale = qualifier(q, TCLIServiceConstants.SCALE);
            }
            TypeDetails details = typeFactory.create(sqlType, length, precision, scale);
            // A column's position is the count added before it, so positions run 0, 1, 2 in schema
            // order.
            result.add(new Column(result.size(), null, null, null, desc.getColumnName(), sqlType,
                    details.size, details.precision, details.scale,
                    false, true, false, true, false, false, false, desc.getComment(), null, null));
        }
        return result.toArray(new Column[result.size()]);
    }

    private static Integer qualifier(java.util.Map<String, TTypeQualifierValue> qualifiers, String name) {
        TTypeQualifierValue value = qualifiers.get(name);
        // A qualifier that is absent or holds no i32 value gives null, leaving that detail to the
        // type factory.
        return value == null || !value.isSetI32Value() ? null : value.getI32Value();
    }

    // The value of field 1 of a Thrift union member or value struct (TStringValue, TI32Column, ...).
    @SuppressWarnings("rawtypes")
    protected static Object firstField(Object struct) {
        // The value sits in field 1, and an unset field gives null, which is how a null cell
        // appears.
        TBase value = (TBase) struct;
        TFieldIdEnum field = value.fieldForId(1);
        return value.isSet(field) ? value.getFieldValue(field) : null;
    }

    @Override
    public boolean next() throws Exception {
        // Loops because a fetch may bring an empty page. With 3 rows and pagePosition 2, 2+1 >= 3
        // starts a fetch; if it brings no rows, lastPage is set and the next pass returns false.
        while (this.pagePosition + 1 >= this.page.size()) {
            if (this.lastPage || this.operHandle == null) {
                return false;
            }
            fetch();
        }
        this.pagePosition++;
        return true;
    }

    private void fetch() throws Exception {
        TFetchResultsReq req = new TFetchResultsReq(this.operHandle, TFetchOrientation.FETCH_NEXT, this.pageSize);
        TFetchResultsResp resp;
        // The client is shared through the connection, so holding its lock keeps this request from
        // interleaving with others.
        synchronized (this.connection.getLock()) {
            resp = this.connection.client.FetchResults(req);
        }
        TStatusCode code = resp.getStatus().getStatusCode();
        // Plain success and success with info are both accepted; any other status throws with the
        // server's message.
        if (code != TStatusCode.SUCCESS_STATUS && code != TStatusCode.SUCCESS_WITH_INFO_STATUS) {
            throw new ProviderException("ThriftResultCursor", resp.getStatus().getErrorMessage()); //$NON-NLS-1$
        }
        // A response without results counts as an empty page and ends the rows. The position goes
        // back to -1 so next() moves to row 0.
        this.page = resp.isSetResults() ? readRows(resp.getResults()) : Collections.<Object[]>emptyList();
        this.pagePosition = -1;
        this.lastPage = this.page.isEmpty();
    }

    // The position of the column of that name, ignoring case, or -1.
    public int findColumn(String name) {
        // A linear scan that returns the first match, so with duplicate names only the earliest
        // position is found.
        for (int i = 0; i < this.columns.length; i++) {
            if (CoreUtils.equalsIgnoreCase(this.columns[i].getName(), name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object getCell(int column) throws Exception {
        // With no current row, before the first next() or after the end, null is returned instead
        // of an error.
        if (this.pagePosition < 0 || this.pagePosition >= this.page.size()) {
            return null;
        }
        return this.page.get(this.pagePosition)[column];
    }

    // The row is a position in the page fetched last.
    @Override
    public Object getCellAt(int column, int row) throws Exception {
        return row >= 0 && row < this.page.size() ? this.page.get(row)[column] : null;
    }

    @Override
    public void close() throws Exception {
        // The handle is cleared after closing, so a second close() sends nothing to the server.
        if (this.operHandle != null) {
            synchronized (this.connection.getLock()) {
                this.connection.client.CloseOperation(new TCloseOperationReq(this.operHandle));
            }
            this.operHandle = null;
        }
    }

    @Override
    public boolean isDirty() throws Exception {
        return false;
    }

    // Only a forward read is served: no row can be moved to.
    @Override
    public boolean moveTo(int row) throws Exception {
        return false;
    }

    @Override
    public Column[] getColumns() throws Exception {
        return this.columns;
    }

    @Override
    public int getColumnCount() {
        return this.columns.length;
    }

    @Override
    public int getFetchSize() throws Exception {
        return this.pageSize;
    }

    @Override
    public void setListener(ResultListener listener) {

    }
}
