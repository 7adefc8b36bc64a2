/*
 * Exposes a Hive or Spark Thrift server as a data context: it opens a Thrift session, answers
 * catalog, schema, table and column metadata requests, runs queries that return result cursors,
 * and batches INSERT and DELETE rows. open() has to run first. It loads settings from the
 * connection properties, may resolve hosts through ZooKeeper, opens the session, detects the
 * server type and version, and applies server configurations and the default database. Each Thrift
 * call in this file holds the object from the connection's getLock(); longer operations also hold
 * the connection's own monitor, and several are polled with GetOperationStatus until finished.
 * Results come back as a columnar or row cursor, chosen by protocol version. Batched rows collect
 * in InsertBatch objects, executeBatch sends them as SQL fragments or as an uploaded file, and
 * getUpdateStatus and getBatchError report per-row outcomes.
 */
package DorneBex;

import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TCLIService;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TCancelOperationReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TCloseOperationReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TCloseSessionReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TCloseSessionResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TExecuteStatementReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TExecuteStatementResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetColumnsReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetColumnsResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetCrossReferenceReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetCrossReferenceResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetInfoReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetInfoResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetInfoType;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetOperationStatusReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetOperationStatusResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetPrimaryKeysReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetPrimaryKeysResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetResultSetMetadataReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetResultSetMetadataResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetSchemasReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetSchemasResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetTablesReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TGetTablesResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TOpenSessionReq;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TOpenSessionResp;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TOperationHandle;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TOperationState;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TProtocolVersion;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TSessionHandle;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TStatus;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TStatusCode;
import XdepsXsparksqlX230X8771.org.apache.thrift.protocol.TBinaryProtocol;
import XdepsXsparksqlX230X8771.org.apache.thrift.protocol.TProtocolException;
import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TTransport;
import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TTransportException;
import XdepsXsparksqlX230X8771.org.apache.zookeeper.WatchedEvent;
import XdepsXsparksqlX230X8771.org.apache.zookeeper.Watcher;
import XdepsXsparksqlX230X8771.org.apache.zookeeper.ZooKeeper;
import XdepsXsparksqlX230X8771.org.slf4j.Logger;
import XdepsXsparksqlX230X8771.org.slf4j.LoggerFactory;
import XdepsXsparksqlX230X8771.org.slf4j.impl.MyLogger;

import java.io.RandomAccessFile;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HiveDataContext implements DataContext, DataMetaData, RecoverableContext {

    /**
     * Both flags test a fixed literal, so their values are fixed for the build: "SparkSQL"
     * lower-cases to "sparksql", which starts with "spark" and not with the second prefix, so
     * IS_SPARK is true and the second flag is false. IS_SPARK selects the SHOW-based metadata
     * paths below, and together the two flags decide whether condition columns are resolved in
     * executeSelect.
     */
    public static final boolean IS_SPARK = "SparkSQL".toLowerCase().startsWith("spark"); //$NON-NLS-1$
    public static final boolean IS_DATABRICKS = "SparkSQL".toLowerCase().startsWith("databricks"); //$NON-NLS-1$

    /**
     * Session connection built by open(); it is null until then. connect() builds its own
     * short-lived connection while this is null, and most metadata and query methods dereference
     * it directly, so they need open() to have run.
     */
    protected HiveConnection connection;
    protected ConnectionContext context;
    /**
     * Filled by loadSettings() from the context properties. detectServerType and setHosts later
     * change protocolVersion, useInsertSelectSyntax, server and port on this same object, so later
     * requests see the adjusted values.
     */
    protected HiveSettings settings;

    // Insert Batch fields
    private int statementCount;
    /**
     * Batches in the order their first row was added. A new batch starts whenever a row's query
     * differs from the last batch's query, so alternating statements produce several batches that
     * share one global row numbering.
     */
    private ArrayList<InsertBatch> batches;
    /**
     * Maps the exception of each failed SQL-mode fragment to that fragment's half-open [start,
     * end) range in global row numbers. It is created on the first failure and dropped by
     * clearBatch.
     */
    private Hashtable<Exception, Integer[]> batchErrors;
    /**
     * Read from the upload-API connection property at the end of open(), with false on any error.
     * When it is true and INSERT ... SELECT syntax is off, executeBatch uploads a file and loads
     * it instead of running SQL fragments.
     */
    private boolean useUploadApi;
    /**
     * Makes the remote upload directory get created only once per open session; open() sets it
     * back to false.
     */
    private boolean uploadDirCreated;
    /**
     * Set to true once a DELETE row is batched; clearBatch does not reset it.
     */
    private boolean hasDelete = false;

    /**
     * Only stores the context and an empty HiveSettings. No property is read until connect() or
     * open() calls loadSettings().
     */
    public HiveDataContext(ConnectionContext context) {
        this.context = context;
        this.settings = new HiveSettings();
    }

    // ////////////////// Transaction Operations /////////////////////////

    @Override
    public boolean isTransactional() throws Exception {
        // The context reports itself as non-transactional, and the transaction methods that follow
        // do nothing.
        return false;
    }

    @Override
    public void setAutoCommit(boolean commitMode) throws Exception {
        // The method isn't required.
    }

    @Override
    public void rollback() throws Exception {
        // The method isn't required.

    }

    @Override
    public void commit() throws Exception {
        // The method isn't required.

    }

    @Override
    public void setIsolation(int level) throws Exception {
        // The method isn't required.
    }

    @Override
    public void cancel() throws Exception {
        // The method isn't required.
    }

    // ////////////// Metadata Operations /////////////////////////

    @Override
    public CatalogInfo[] getCatalogs()
            throws Exception {
        // The only catalog reported is the context's own catalog name, and the server is not
        // asked.
        return CatalogInfo.fromNames(new String[]{context.getCatalog()});
    }

    @Override
    public SchemaInfo[] getSchemas(String catalogName)
            throws Exception {

        // Build the schemas query
        SchemaInfo resultSchema = null;
        List<SchemaInfo> schemaList = new ArrayList<SchemaInfo>();

        // Filter by Database if specified.
        if (!CoreUtils.isEmpty(settings.database)) {
            // A configured database restricts the schema list to that one name, with no round trip
            // to the server.
            resultSchema = new SchemaInfo(context.getCatalog(), settings.database, null);
            schemaList.add(resultSchema);
            return schemaList.toArray(new SchemaInfo[schemaList.size()]);
        }

        // UseShowDatabasesQuery is false when the property is unset.
        boolean overrideGetSchemas = CoreUtils.toBoolean(context.getProperty("UseShowDatabasesQuery"), false); //$NON-NLS-1$
        // Either the Spark flag or the property sends schema listing through a SHOW DATABASES
        // statement instead of the Thrift GetSchemas request below.
        if (IS_SPARK || overrideGetSchemas) {
            // List the databases with a SHOW DATABASES query
            return listDatabases();
        }

        // logging step-1
        String connStr = settings.userConnection;
        ContextLogger customLogger = settings.logger;
        // Severity 2 messages bracket each metadata request. logMessage drops them when settings
        // has no logger.
        logMessage(connStr, customLogger, 2, "Executing Query: GetSchemasReq"); //$NON-NLS-1$

        // Create Schema Query Request
        TGetSchemasReq req;
        TGetSchemasResp resp;
        ResultCursor schemaTableCursor = null;
        // The connection monitor keeps this whole request, metadata and cursor reads together from
        // being interleaved with other operations on the shared session, while the inner client
        // lock guards each single Thrift call.
        synchronized (this.connection) {
            TSessionHandle sessHandle = this.connection.sessionHandle;
            // Stays null until the server returns a handle, so a failure before then sends
            // cancelOperation down its no-handle path, which only acts on transport errors.
            TOperationHandle operHandle = null;

            try {
                Object thriftLockClient = connection.getLock();
                req = new TGetSchemasReq(sessHandle);

                // Filter the results by catalog pattern if specified.
                if (!CoreUtils.isEmpty(catalogName)) {
                    req.setCatalogName(catalogName);
                }

                // Get resultset for SCHEMAS metadata.
                synchronized (thriftLockClient) {
                    resp = this.connection.client.GetSchemas(req);
                }

                // Get the table name from the results.
                operHandle = resp.getOperationHandle();
                // checkStatus throws for any status code other than success. A message about an
                // invalid session handle becomes a RecoverableException that recoverConnection can
                // act on.
                checkStatus(resp.getStatus(), settings);
                TGetResultSetMetadataResp metaResp;
                synchronized (thriftLockClient) {
                    // The result metadata carries the column schema that the cursor needs to
                    // decode the fetched rows.
                    metaResp = connection.client.GetResultSetMetadata
                            (new TGetResultSetMetadataReq(operHandle));
                }
                checkStatus(resp.getStatus(), settings);

                // Protocol V6 and up use the columnar cursor, and lower versions the row-based
                // cursor. The same split is repeated wherever a cursor is built.
                if (connection.protocolVersion >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue()) {
                    schemaTableCursor = new ColumnarResultCursor(
                            null, metaResp.getSchema(),
                            resp.getOperationHandle(), connection,
                            settings.pageSize, settings.resultQueueSize,
                            null, (HiveSqlContext) connection.sqlContext);
                } else {
                    schemaTableCursor = new RowResultCursor(null, metaResp.getSchema(),
                            resp.getOperationHandle(), connection,
                            settings.pageSize, settings.resultQueueSize, null, (HiveSqlContext) connection.sqlContext);
                }

                String schemaCatalog;
                // Column 0 of each row holds the schema name. A second column, when present, holds
                // its catalog.
                while (schemaTableCursor.next()) {
                    // Read the catalog from the second column if present
                    schemaCatalog = ""; //$NON-NLS-1$
                    if (schemaTableCursor.getColumnCount() > 1) {
                        schemaCatalog = (String) schemaTableCursor.getValue(1, Types.VARCHAR);
                    }

                    // A row with an empty catalog gets the context catalog, so each SchemaInfo
                    // carries a catalog name.
                    if (CoreUtils.isEmpty(schemaCatalog)) {
                        schemaCatalog = this.context.getCatalog();
                    }
                    schemaList.add(
                            new SchemaInfo(
                                    schemaCatalog,
                                    (String) schemaTableCursor.getValue(0, Types.VARCHAR),
                                    null));
                }

                // logging step-2
                logMessage(connStr,
                        customLogger, 2,
                        "Executed Query: GetSchemasReq"); //$NON-NLS-1$
            } catch (Exception e) {
                // Before the error is wrapped, the server operation is cancelled and closed, or
                // after a transport failure with no handle the session is rebuilt.
                cancelOperation(operHandle, connection, settings, e);
                throw new ProviderException("HiveDataContext",  //$NON-NLS-1$
                        CoreUtils.errorMessage(e), e);
            } finally {
                // The cursor is closed on success and on failure alike, because this finally
                // belongs to the try that built it.
                if (schemaTableCursor != null) {
                    schemaTableCursor.close();
                }
            }
        }
        return schemaList.toArray(new SchemaInfo[schemaList.size()]);
    }

    @Override
    public Column[] getColumns(String tableCatalogName,
                                    String tableSchemaName,
                                    String tableName,
                                    String columnNamePattern)
            throws Exception {

        // UseDescTableQuery switches column metadata from the Thrift GetColumns request to parsing
        // DESC output through DescribeTableReader.
        boolean useDescribeTableQuery = CoreUtils.toBoolean(context.getProperty("UseDescTableQuery"), false);
        if (useDescribeTableQuery) {
            TableRef table = new TableRef(tableCatalogName, tableSchemaName, tableName);
            TypeFactory typeFactory = getTypeFactory(connection);
            DescribeTableReader reader = new DescribeTableReader(connection, settings, typeFactory, this);
            return reader.readColumns(table);
        }

        // Only the GetColumns path falls back to the configured database for a null schema. The
        // DESC path passes the schema as given, and DescribeTableReader then leaves out the
        // qualifier.
        if (tableSchemaName == null) {
            tableSchemaName = settings.database;
        }

        return queryColumns(
                tableCatalogName, tableSchemaName,
                tableName, columnNamePattern);
    }

    /**
     * Callers get null here, not an empty array.
     */
    @Override
    public ProcedureInfo[] getProcedures(String tableCatalogName,
                                                String tableSchemaName,
                                                String procedureNamePattern)
            throws Exception {
        // The method isn't required.
        return null;
    }

    @Override
    public IndexInfo[] getIndexInfo(String tableCatalogName,
                                                String tableSchemaName,
                                                String tableName,
                                                int kind)
            throws Exception {
        // No index information is reported; the result is an empty array rather than null.
        return new IndexInfo[0];
    }

    @Override
    public TableInfo[] getTables(String tableCatalogName,
                                       String tableSchemaName,
                                       String tableNamePattern,
                                       String[] tableTypes)
            throws Exception {

        List<TableInfo> tableList = new ArrayList<TableInfo>();

        // A null tableTypes asks for both tables and views. Otherwise only the requested types
        // among TABLE and VIEW are gathered, and any other requested type adds nothing. For
        // example, {"VIEW"} gives only views and {"SYSTEM TABLE"} gives an empty array.
        if (tableTypes == null) {
            addAll(tableList, getTableList(tableCatalogName, tableSchemaName, tableNamePattern));
            addAll(tableList, getViewList(tableCatalogName, tableSchemaName, tableNamePattern));
        } else {
            if (CoreUtils.contains(tableTypes, "TABLE"))
                addAll(tableList, getTableList(tableCatalogName, tableSchemaName, tableNamePattern));
            if (CoreUtils.contains(tableTypes, "VIEW"))
                addAll(tableList, getViewList(tableCatalogName, tableSchemaName, tableNamePattern));
        }

        return tableList.toArray(
                new TableInfo[tableList.size()]);
    }

    /**
     * A null array is skipped, so either list helper could return null without breaking the merge.
     */
    private static void addAll(List<TableInfo> tableList, TableInfo[] toAdd) {
        if (toAdd != null) {
            for (TableInfo t : toAdd) {
                tableList.add(t);
            }
        }
    }

    /**
     * The Spark flag or UseShowTablesQuery selects listing by SHOW TABLES per schema. Otherwise a
     * Thrift GetTables request restricted to type TABLE is used.
     */
    private TableInfo[] getTableList(String tableCatalogName, String tableSchemaName, String tableNamePattern) throws Exception {
        boolean overrideGetTables = CoreUtils.toBoolean(context.getProperty("UseShowTablesQuery"), false);
        if (IS_SPARK || overrideGetTables) {
            return getTablesFromSpark(tableCatalogName, tableSchemaName, tableNamePattern);
        } else {
            return getTablesOfType(tableCatalogName, tableSchemaName, tableNamePattern, "TABLE");
        }
    }

    /**
     * On the Spark path, views are found only by describing each table when DetectView is on
     * (default true); with it off, no views are listed. Otherwise GetTables is asked for type
     * VIEW.
     */
    private TableInfo[] getViewList(String tableCatalogName, String tableSchemaName, String tableNamePattern) throws Exception {
        if (IS_SPARK) {
            if (settings.detectView) {
                return getViewsDetected(tableCatalogName, tableSchemaName, tableNamePattern);
            } else {
                return new TableInfo[0];
            }
        } else {
            return getTablesOfType(tableCatalogName, tableSchemaName, tableNamePattern, "VIEW");
        }
    }

    /**
     * Sends one GetTables request limited to tableType and turns each result row into a TableInfo.
     * The columns are read by position: catalog, schema, table name, table type, then remarks.
     * Empty filters are left unset, so they do not restrict the request.
     */
    private TableInfo[] getTablesOfType(String tableCatalogName, String tableSchemaName, String tableNamePattern, String tableType) throws Exception {
        String connStr = this.settings.userConnection;
        ContextLogger customLogger = this.settings.logger;
        logMessage(connStr,
                customLogger, 2,
                "Executing Query: GetTablesReq [" + tableType.toUpperCase() + "]"); //$NON-NLS-1$

        ResultCursor tableListCursor = null;
        List<TableInfo> tableList = new ArrayList<TableInfo>();

        synchronized (this.connection) {
            TSessionHandle sessHandle = this.connection.sessionHandle;
            TOperationHandle operHandle = null;
            try {
                Object thriftLockClient = this.connection.getLock();
                TGetTablesReq req = new TGetTablesReq(sessHandle);

                // Filter the results by catalog pattern if specified.
                if (!CoreUtils.isEmpty(tableCatalogName)) {
                    req.setCatalogName(tableCatalogName);
                }

                // Filter the results by schema (database) pattern if specified.
                if (!CoreUtils.isEmpty(tableSchemaName)) {
                    req.setSchemaName(tableSchemaName);
                }

                // Filter the results by table pattern if specified.
                if (!CoreUtils.isEmpty(tableNamePattern)) {
                    req.setTableName(tableNamePattern);
                }

                // The type filter is sent upper-cased, so "view" and "VIEW" ask for the same rows.
                req.addToTableTypes(tableType.toUpperCase());


                // Get resultset for TABLES metadata.
                TGetTablesResp resp;
                synchronized (thriftLockClient) {
                    resp = this.connection.client.GetTables(req);
                }
                checkStatus(resp.getStatus(), settings);
                // Get the table name from the rows.
                operHandle = resp.getOperationHandle();

                TGetResultSetMetadataResp metaResp;
                synchronized (thriftLockClient) {
                    metaResp = connection.client.GetResultSetMetadata(
                            new TGetResultSetMetadataReq(operHandle));
                }
                checkStatus(resp.getStatus(), settings);
                if (connection.protocolVersion >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue()) {
                    tableListCursor = new ColumnarResultCursor(null,
                            metaResp.getSchema(), resp.getOperationHandle(),
                            connection, settings.pageSize, settings.resultQueueSize,
                            null, (HiveSqlContext) connection.sqlContext);
                } else {
                    tableListCursor = new RowResultCursor(null,
                            metaResp.getSchema(), resp.getOperationHandle(),
                            connection, settings.pageSize, settings.resultQueueSize,
                            null, (HiveSqlContext) connection.sqlContext);
                }

                // get table list table cursor and construct the table object.
                String tableCatalog;
                while (tableListCursor.next()) {
                    // An empty catalog in a row falls back to the context catalog, as in
                    // getSchemas.
                    tableCatalog = (String) tableListCursor.getValue(0, Types.VARCHAR);
                    if (CoreUtils.isEmpty(tableCatalog)) {
                        tableCatalog = this.context.getCatalog();
                    }

                    tableList.add(
                            new TableInfo(
                                    tableCatalog, // catalog
                                    (String) tableListCursor.getValue(1, Types.VARCHAR), // schema
                                    (String) tableListCursor.getValue(2, Types.VARCHAR), // table name
                                    (String) tableListCursor.getValue(3, Types.VARCHAR), // table type
                                    null,
                                    (String) tableListCursor.getValue(4, Types.VARCHAR), // comments
                                    false,
                                    null));
                }

                // logging step-2
                logMessage(connStr,
                        customLogger, 2,
                        "Executed Query: GetTablesReq [" + tableType.toUpperCase() + "]"); //$NON-NLS-1$
            } catch (Exception e) {
                // Outside the Spark flag a failure is fatal. With the flag set, the error is only
                // logged at severity 0, and whatever rows were collected before it are returned.
                if (!IS_SPARK) {
                    cancelOperation(operHandle, connection, settings, e);
                    throw new ProviderException("HiveDataContext",  //$NON-NLS-1$
                            CoreUtils.errorMessage(e), e);
                }

                // Spark case
                String errMsg = e.getMessage();
                logMessage(connStr, customLogger, 0, "Error [GetTablesReq]: " + errMsg); //$NON-NLS-1$
            } finally {
                if (tableListCursor != null) {
                    tableListCursor.close();
                }
            }
        }

        return tableList.toArray(
                new TableInfo[tableList.size()]);
    }

    /**
     * With no schema given, every schema from getSchemas is scanned. Each scan costs one SHOW
     * TABLES plus, on the Spark path, one DESCRIBE per table, so time grows with the total number
     * of tables.
     */
    private TableInfo[] getViewsDetected(String tableCatalogName,
                                               String tableSchemaName,
                                               String tableNamePattern)
            throws Exception {

        List<String> schemas = new ArrayList<String>();
        List<TableInfo> viewList = new ArrayList<TableInfo>();

        if (CoreUtils.isEmpty(tableSchemaName)) {
            // get all schemas
            SchemaInfo[] schemaList =
                    getSchemas(tableCatalogName);
            for (int i = 0; i < schemaList.length; i++) {
                schemas.add(schemaList[i].getName());
            }
        } else
            schemas.add(tableSchemaName);

        for (int i = 0; i < schemas.size(); i++) {
            // get table list by statement:
            // show table in <database>
            String currentSchema = schemas.get(i);

            List<String> tableNameList =
                    listTableNames(
                    currentSchema, tableNamePattern);

            // addViewDetails keeps only tables whose description reports VIEW. The other branch
            // reports every listed name as TABLE without describing it.
            if (IS_SPARK) {
                // get table detail infomation.
                addViewDetails(tableCatalogName,
                        currentSchema, tableNameList, viewList);
            } else {
                //Hive impl
                for (String tableName : tableNameList) {
                    viewList.add(new TableInfo(tableCatalogName, currentSchema, tableName, "TABLE", null, null, false, null)); //$NON-NLS-1$
                }

            }
        }

         return viewList.toArray(new TableInfo[viewList.size()]);
    }

    /**
     * Lists tables by running SHOW TABLES in each schema (every schema when none is given) rather
     * than by a Thrift metadata request. Names can optionally be checked one by one with DESCRIBE
     * to drop views.
     */
    private TableInfo[] getTablesFromSpark(String tableCatalogName,
                                               String tableSchemaName,
                                               String tableNamePattern)
            throws Exception {

        List<String> schemas = new ArrayList<String>();
        List<TableInfo> tableList = new ArrayList<TableInfo>();

        if (CoreUtils.isEmpty(tableSchemaName)) {
            // get all schemas
            SchemaInfo[] schemaList =
                    getSchemas(tableCatalogName);
            for (int i = 0; i < schemaList.length; i++) {
                schemas.add(schemaList[i].getName());
            }
        } else
            schemas.add(tableSchemaName);

        for (int i = 0; i < schemas.size(); i++) {
            // get table list by statement:
            // show table in <database>
            String currentSchema = schemas.get(i);

            List<String> tableNameList =
                    listTableNames(
                    currentSchema, tableNamePattern);

            // Describing each table lets views be left out of the table list and adds each table's
            // comment. Without DetectView, every name from SHOW TABLES is reported as TABLE with
            // no check of its kind.
            if (IS_SPARK && settings.detectView) {
                // get table detail infomation.
                // describe formatted <database>.<table>
                addTableDetails(tableCatalogName,
                        currentSchema, tableNameList, tableList);
            } else {
                for (String tableName : tableNameList) {
                    tableList.add(new TableInfo(tableCatalogName, currentSchema, tableName, "TABLE", null, null, false, null)); //$NON-NLS-1$
                }
            }
        }

        return tableList.toArray(new TableInfo[tableList.size()]);
    }

    /**
     * Runs SHOW TABLES IN `schema` and filters the names locally. The pattern is compared by
     * case-insensitive equality, not as a wildcard: pattern "Orders" keeps "orders", while "ord%"
     * matches only a table literally named ord%.
     */
    private List<String> listTableNames(String currentSchema, String tableNamePattern) throws Exception {
        // Back-ticks inside the schema name are doubled so the quoted identifier stays intact:
        // my`db becomes `my``db`.
        String sql = "SHOW TABLES IN " + "`" + currentSchema.replace("`", "``") + "`";
        ResultCursor cursor = executeStatement(connection, settings, sql);
        List<String> result = new ArrayList<String>();
        try {
            // The name column is found by its header, tablename or col_name. If neither header is
            // present, index 0 is used.
            Object[] nameColumnInfo = findNameColumn(cursor.getColumns());
            int nameColIdx = (Integer) nameColumnInfo[0];
            while (cursor.next()) {
                String tableName = (String) cursor.getValue(nameColIdx, Types.VARCHAR);
                if (!CoreUtils.isEmpty(tableNamePattern)) {
                    if (CoreUtils.equalsIgnoreCase(tableName, tableNamePattern))
                        result.add(tableName);
                } else
                    result.add(tableName);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Adds a table when its description says TABLE or gives no recognised type, keeping the
     * Comment row as its remark. Described views are left out, and so are tables whose DESCRIBE
     * failed, since getTableInfo then returns null.
     */
    private void addTableDetails(String catalogName, String currentSchema, List<String> tableNameList, List<TableInfo> tableList) throws Exception {
        Hashtable<String, String> properties;
        String tableName;
        String tableType;
        String comment;

        for (int sIdx = 0; sIdx < tableNameList.size(); sIdx++) {
            tableType = null;
            comment = null;
            tableName = tableNameList.get(sIdx);
            properties = getTableInfo(currentSchema, tableName);
            if (properties == null)
                continue;

            if (properties.containsKey("TableType")) {
                String ttype = properties.get("TableType");
                if (CoreUtils.equalsIgnoreCase(ttype, "TABLE")) { // $NON-NLS-1$
                    tableType = "TABLE";
                } else if (CoreUtils.equalsIgnoreCase(ttype, "VIEW")) { // $NON-NLS-1$
                    tableType = "VIEW";
                }
            }

            if (properties.containsKey("Comment"))
                comment = properties.get("Comment");
            // A null type (no Type or Provider row matched) still counts as a table and is added
            // with a null type.
            if (tableType == null || CoreUtils.equalsIgnoreCase("TABLE", tableType))
                tableList.add(new TableInfo(catalogName, currentSchema, tableName, tableType, null, comment, false, null));
        }
    }

    /**
     * Adds only tables whose description reports VIEW, with the Comment row as the remark. Tables
     * whose description failed are skipped.
     */
    private void addViewDetails(String catalogName, String currentSchema, List<String> tableNameList, List<TableInfo> tableList) throws Exception {
        Hashtable<String, String> properties;
        String tableName;
        String tableType;
        String comment;

        for (int sIdx = 0; sIdx < tableNameList.size(); sIdx++) {
            tableType = null;
            comment = null;
            tableName = tableNameList.get(sIdx);
            properties = getTableInfo(currentSchema, tableName);

            if (properties == null)
                continue;
            if (properties.containsKey("TableType")) {
                String ttype = properties.get("TableType");
                if (CoreUtils.equalsIgnoreCase(ttype, "VIEW")) { // $NON-NLS-1$
                    tableType = "VIEW";
                }
            }

            if (properties.containsKey("Comment"))
                comment = properties.get("Comment");
            if (!CoreUtils.isEmpty(tableType) && CoreUtils.equalsIgnoreCase(tableType, "VIEW"))
                tableList.add(new TableInfo(catalogName, currentSchema, tableName, tableType, null, comment, false, null));
        }
    }

    /**
     * Runs "<DescribeCommand> FORMATTED `schema`.`table`" and reduces the output to at most two
     * keys, TableType and Comment. A failed query is logged at severity 2 and returns null instead
     * of throwing, so one unreadable table does not stop a whole listing.
     */
    private Hashtable<String, String> getTableInfo(
            String currentSchema, String tableName) throws Exception {

        String res;
        StringBuilder cmd = new StringBuilder();
        ResultCursor cursor = null;

        // With the default DESCRIBE, schema sales and table orders, the command is DESCRIBE
        // FORMATTED `sales`.`orders`.
        cmd.append(settings.describeCommand)
                .append(" FORMATTED ")
                .append('`').append(currentSchema.replace("`", "``")).append('`')
                .append(".")
                .append('`').append(tableName.replace("`", "``")).append('`');

        try {
            cursor = executeStatement(
                    connection, settings, cmd.toString());
        } catch (Exception e) {
            ContextLogger logger = this.context.getLogger();
            if (logger != null) {
                logger.log(2,
                        LogCategory.RESOURCE.withConnection(settings.userConnection),
                        CoreUtils.format(" Failed to query table information, table name: {0}.{1}, error: {2}", new String[]{ currentSchema, tableName, CoreUtils.errorMessage(e) }));
            }
            return null;
        }

        Hashtable<String, String> properties = new Hashtable<String, String>();

        int nameCol = -1;
        boolean onlyPropertyExists = false;
        try {
            // A single "result" column means each row carries its whole text in that column, so
            // the value is read from the same column. Otherwise the value sits in the column right
            // after the name.
            Object[] nameColumnInfo = findNameColumn(cursor.getColumns());
            nameCol = (Integer) nameColumnInfo[0];
            onlyPropertyExists = (Boolean) nameColumnInfo[1];

            while (cursor.next()) {
                // Description
                res = (String) cursor.getValue(nameCol, Types.VARCHAR);
                // col_name     --- data_type     --- comment
                // "Table Type" --- "MANAGED/VIEW"
                // "Type"       --- "MANAGED/VIEW"
                // "Provider"   --- "delta/parquet/..."
                // "result"    --- "columninfo:...;property:...."

                String value = null;
                String ttype = null;
                if (onlyPropertyExists)
                    value = res;
                else
                    value = (String) cursor.getValue(nameCol + 1, Types.VARCHAR);

                // A later matching row overwrites an earlier one, so if both a Type row and a
                // Provider row match, the last one read decides TableType.
                ttype = resolveTableType(res, value);
                if (ttype != null)
                    properties.put("TableType", ttype);
                // Only a row named Comment, ignoring case, sets the remark.
                if (CoreUtils.equalsIgnoreCase(res, "Comment"))
                    properties.put("Comment", value);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return properties;
    }

    /**
     * A "Table Type:" or "Type" row gives VIEW when its value contains VIEW and TABLE otherwise,
     * and a Provider row whose value contains delta gives TABLE. Any other row returns null and
     * leaves the stored type unchanged. Examples: Type MANAGED gives TABLE, Type VIEW gives VIEW,
     * Provider parquet gives null.
     */
    private String resolveTableType(String nameCol, String value) throws Exception {
        String type = null;
        if (CoreUtils.containsText(nameCol, "Table Type:", true) || CoreUtils.equalsIgnoreCase(nameCol, "Type")) {
            if (CoreUtils.containsText(value, "VIEW", true))
                type = "VIEW";
            else
                type = "TABLE";
        } else if (CoreUtils.containsText(nameCol, "Provider", true) && CoreUtils.containsText(value, "delta", true)) {
            type = "TABLE";
        }

        return type;
    }


    /**
     * Returns {index, onlyPropertyExists}. The index is that of the first column named tablename
     * or col_name, or named result, in which case the flag is true. With no match the result is
     * {0, false}, so column 0 is read as the name column.
     */
    private static Object[] findNameColumn(Column[] columns) throws Exception {
        int columnCount = columns.length;
        int nameCol = 0;
        boolean onlyPropertyExists = false;
        for (int cIdx = 0; cIdx < columnCount; cIdx++) {
            String columnName = columns[cIdx].getName();
            if (CoreUtils.equalsIgnoreCase(columnName, "tablename") || CoreUtils.equalsIgnoreCase(columnName, "col_name")) {
                nameCol = cIdx;
                break;
            } else if (CoreUtils.equalsIgnoreCase(columnName, "result")) {
                onlyPropertyExists = true;
                nameCol = cIdx;
                break;
            }
        }
        return new Object[]{nameCol, onlyPropertyExists};
    }

    /**
     * The UseDescTableQuery property, which selects DESC-based columns, also turns privileges off
     * here. With it or the Spark flag set, an empty array is returned and HiveUtils is not called.
     */
    @Override
    public TablePrivilege[] getTablePrivileges(String tableCatalogName,
                                                    String tableSchemaName,
                                                    String tableNamePattern)
            throws Exception {

        boolean overrideGetTablePrivileges = CoreUtils.toBoolean(context.getProperty("UseDescTableQuery"), false); //$NON-NLS-1$

        if (IS_SPARK || overrideGetTablePrivileges) {
            return new TablePrivilege[0];
        } else {
            //Hive impl
        	return HiveUtils.getTablePrivileges((HiveSqlContext) this.connection.sqlContext, tableCatalogName,  tableSchemaName, tableNamePattern);
        }
    }

    @Override
    public VersionColumn[] getVersionColumns(String tableCatalogName,
                                                    String tableSchemaName,
                                                    String tableNamePattern)
            throws Exception {
        // The method isn't required.
        return new VersionColumn[0];
    }

    @Override
    public ForeignKeyInfo[] getExportedKeys(String tableCatalogName,
                                                String tableSchemaName, 
                                                String tableNamePattern)
            throws Exception {
        // The method isn't required.
        return new ForeignKeyInfo[0];
    }

    // /////////////// Statement Operations ///////////////////

    @Override
    public QueryStatement createStatement(QueryRequest req)
            throws Exception {
    	 // A SELECT * FROM NativeQuery(...) request becomes a native statement first. Any other
    	 // request becomes a plain HiveStatement.
    	 QueryStatement nativeStatement = tryNativeQuery(this.context, req);
    	 if (nativeStatement != null) {
    		 return nativeStatement;
    	 }
    	
         return new HiveStatement(this.context, req);
    }

    @Override
    public PreparedQuery prepareStatement(QueryStatement stmt)
            throws Exception {
        // The method isn't required.
        return null;
    }

    /**
     * Picks one of four paths: passthrough SQL with the parameters bound in; a SELECT rewritten
     * for aggregates and filters and run asynchronously; an INSERT built into one multi-row
     * statement; or any other table query rendered by HiveSqlBuilder with its parameters bound.
     */
    @Override
    public ResultCursor executeQuery(
            QueryStatement stmt, ParameterList params, int maxRowCount)
            throws Exception {

        SqlQuery qs = stmt.getRequest().getQuery();
        // Passthrough applies when QueryPassthrough is set, when the statement came from
        // NativeQuery, or when the parsed query has no table query. In that case the SQL text is
        // sent as written, after parameter binding.
        boolean passthru = this.settings.queryPassthrough || stmt.isNativeQuery()
                || qs.getTableQuery() == null;

        ResultCursor cursor;
        if (!passthru) {
            // Build the query execution object
            HiveSqlBuilder sqlBuilder = new HiveSqlBuilder(this.connection);
            SqlOptions option = HiveSqlBuilder.DIALECT.createOptions();
            sqlBuilder.setOptions(option);

            if (qs.getSelect() != null) {
                // Optimize the select query
                cursor = executeSelect(this.connection,
                        this.settings, qs, params, sqlBuilder);
            } else if (qs.getInsert() != null) {
                // Assemble a SQL Query
                String queryString = buildSqlQuery(
                        qs, params);
                // The INSERT runs asynchronously, so it is polled until finished and is bound by
                // AsyncQueryTimeout.
                cursor = executeSql(this.connection,
                        this.settings, queryString, true);
            } else {
                // Apply the filter on select
                if (params != null && params.size() > 0) {
                    qs = applyFilters(qs, params);
                }

                // select recursively
                sqlBuilder.setQuery(qs.getTableQuery());
                cursor = executeSql(
                        this.connection,
                        this.settings, sqlBuilder.toSql(), true);
            }
        } else {
            // Execute native query
            String queryString = HiveUtils.bindParameters(
                    qs.getSql(), params);
            // executeStatement runs synchronously: the execute request returns a handle, and the
            // cursor is built without status polling.
            cursor = executeStatement(
                    this.connection, this.settings, queryString);
        }
        return cursor;
    }

    /**
     * Tests connectivity. When a session already exists, it only sends a GetInfo probe on it.
     * Otherwise it builds a throwaway connection from freshly loaded settings, opens a session,
     * probes it, then closes the session and socket, and this.connection stays null.
     */
    @Override
    public void connect() throws Exception {
        HiveConnection conn = null;

        if (connection != null) {
            // Test timeout request type
            TGetInfoResp resp;
            synchronized (this.connection.getLock()) {
                resp = connection.client.GetInfo(
                        new TGetInfoReq(
                                this.connection.sessionHandle,
                                TGetInfoType.CLI_DBMS_NAME));
            }

            if (resp != null) {
                checkStatus(resp.getStatus(), settings);
            }
            return;
        }

        // Load the settings from the connection properties
        this.loadSettings();

        // For the test connection, use the one time client setting
        int connectTimeout = CoreUtils.toInt(
                this.context.getProperty("Timeout"), 60) * 1000; //$NON-NLS-1$

        // Timeout is given in seconds and converted to milliseconds, so the default 60 becomes
        // 60000.
        conn = new HiveConnection(
                this.settings.userConnection,
                this.settings.logFile,
                connectTimeout);
        conn.setContext(this.context);

        try {
            // Create session
            openSession(
                    conn, this.settings);

            TGetInfoResp infoResp = null;
            synchronized (conn.getLock()) {
                // Test the client connection
                infoResp = conn.client.GetInfo(
                        new TGetInfoReq(
                                conn.sessionHandle,
                                TGetInfoType.CLI_DBMS_NAME));
            }

            if (infoResp != null) {
                // Check the open session status
                checkStatus(infoResp.getStatus(), this.settings);
            }
        } finally {
            // Runs even when openSession or the probe failed, so the test connection's session and
            // socket are released in each case.
            if (conn != null) {
                // Disconnect the session
                closeSession(
                        conn, this.settings);

                // Close the socket
                conn.transport.close();
            }
        }
    }

    /**
     * Builds the long-lived connection. The order matters: settings load before the connection and
     * transport exist, host discovery rewrites server and port before openSession creates the
     * transport, and server detection can reopen the session with a corrected protocol version
     * before any SQL runs.
     */
    @Override
    public void open() throws Exception {
        // Both timeouts are set in seconds, 60 to connect and 40 for ZooKeeper by default, and
        // converted here to milliseconds.
        int connectTimeout = CoreUtils.toInt(
                this.context.getProperty("Timeout"), 60) * 1000; //$NON-NLS-1$
        int zkTimeout = CoreUtils.toInt(this.context.getProperty("ZooKeeperTimeout"), 40) * 1000; //$NON-NLS-1$

        // Load the settings from the connection properties
        loadSettings();

        this.connection = new HiveConnection(
                this.settings.userConnection,
                this.settings.logFile, connectTimeout);
        this.connection.setContext(this.context);

        // When the slf4j binding is MyLogger, it is pointed at the context logger, given the level
        // from Verbosity (default 0), and tagged with the user connection id, so library logging
        // reaches the same log.
        Logger log = LoggerFactory.getLogger(HiveDataContext.class);
        if (null != log && log instanceof MyLogger) {
            ((MyLogger) log).setLogger(this.context.getLogger());
            ((MyLogger) log).setLoggerLevel(
                    CoreUtils.toInt(this.context.getProperty("Verbosity"), 0));
            ((MyLogger) log).setUserConnectionId(this.context.getProperty("_userconnection")); //$NON-NLS-1$
        }

        // HasDiscoveryFromZooKeeper is written back after a successful discovery. A later open on
        // the same context then skips both branches and uses the server and port that setHosts
        // stored in the context properties.
        boolean discoveryFromZooKeeper = CoreUtils.toBoolean(this.context.getProperty("HasDiscoveryFromZooKeeper"), false); //$NON-NLS-1$
        boolean useDiscoveryFromZooKeeper = CoreUtils.toBoolean(this.context.getProperty("UseZooKeeperDiscovery"), false); //$NON-NLS-1$
        if (useDiscoveryFromZooKeeper && !discoveryFromZooKeeper) {
            String namespace = this.context.getProperty("ZooKeeperNamespace");
            String hosts = (this.settings.server)
                    + ":" + (this.settings.port); //$NON-NLS-1$
            String failoverHosts = context.getProperty("FailoverHosts"); //$NON-NLS-1$
            // The ZooKeeper quorum is the configured server:port followed by FailoverHosts. For
            // example, FailoverHosts "zk2:2181" with server zk1 and port 2181 gives
            // "zk1:2181,zk2:2181"; without FailoverHosts the quorum is the server alone.
            if (!CoreUtils.isEmpty(failoverHosts)) {
                hosts += "," + failoverHosts; // $NON-NLS-1$
            }
            // The discovered list, such as "h1:10000,h2:10001,", replaces server and port with
            // prependPrimaryHost false, so the quorum address is not kept as a server.
            String connectString = discoverZooKeeper(hosts, namespace, zkTimeout);
            setHosts(connectString, false);
            this.context.setProperty("HasDiscoveryFromZooKeeper", "true"); //$NON-NLS-1$
        } else if (!useDiscoveryFromZooKeeper) {
            // Without ZooKeeper, FailoverHosts go after the configured host: server h0, port 10000
            // and FailoverHosts "h1:10001" give server "h0,h1" and port "10000,10001". An empty
            // FailoverHosts leaves server and port unchanged.
            setHosts(this.settings.failoverHosts, true);
        }

        try {
            // Open a new session to Hive Server
            openSession(
                    this.connection, this.settings);

            // detectServerType returns true only when it filled in a protocol version that was
            // unset. The session is then closed and reopened, so OpenSession asks for that
            // version.
            synchronized (this.connection) {
                if (detectServerType(this.connection,
                        this.settings)) {
                    closeSession(this.connection,
                            this.settings);
                    openSession(this.connection,
                            this.settings);
                }
            }

            ResultCursor cursor = null;
            // ServerConfigurations is a comma-separated list, and each item is sent as its own
            // statement: "a=1,b=2" runs set a=1 and then set b=2, and each result is drained and
            // closed.
            if (!CoreUtils.isEmpty(this.context
                    .getProperty("ServerConfigurations"))) {
                String[] configs = CoreUtils.splitList(this.context
                        .getProperty("ServerConfigurations"), ",");
                for (String config : configs) {
                    StringBuilder sqlBuilder = new StringBuilder();
                    sqlBuilder.append("set "); //$NON-NLS-1$
                    sqlBuilder.append(config);

                    // Configure the connection
                    cursor = executeStatement(
                            this.connection,
                            this.settings,
                            sqlBuilder.toString());
                    // consume the result set.
                    closeResult(cursor);
                }
            }

            // A configured database is made current with USE. The name is quoted through the
            // dialect, so names that need quoting still work.
            if (!CoreUtils.isEmpty(settings.database)) {
                // Switch to the user database
                String databaseName = HiveSqlBuilder.DIALECT.quoteIdentifier(
                        this.settings.database);
                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("use "); //$NON-NLS-1$
                sqlBuilder.append(databaseName);
                cursor = executeStatement(
                        this.connection,
                        this.settings, sqlBuilder.toString());

                // consume the result set.
                closeResult(cursor);
            }
        } catch (ProviderException ie) {
            // Provider errors are logged at severity 1 before being rethrown. Other exception
            // types pass through without this log entry.
            ContextLogger logger = this.context.getLogger();
            if (logger != null) {
                logger.log(1, LogCategory.GENERAL.withSource("CoreException"),  //$NON-NLS-1$
                        ie.getMessage());
            }
            throw ie;
        }

        // The upload flag is read after the session is up and falls back to false on any error.
        // uploadDirCreated is reset so the first upload batch of this session creates the
        // directory again.
        try {
            String uploadApi = context.getProperty("UseDatabricksUploadApi"); //$NON-NLS-1$
            useUploadApi = CoreUtils.toBoolean(uploadApi, false);
        } catch (Exception e) {
            useUploadApi = false;
        }
        uploadDirCreated = false;
    }

    /**
     * Drains a cursor to its end and then closes it. It is used for set and use statements, whose
     * rows are not needed.
     */
    private void closeResult(ResultCursor cursor)
            throws Exception {
        try {
            while (cursor.next()) {
                // consume all of the data fetched.
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Query visitor that rewrites a condition whose left side is a column so it refers to the
     * matching select item instead. Conditions with an expression or constant on the left are
     * returned unchanged, and so are columns that match no select item.
     */
    class ColumnResolver extends QueryVisitor {

        @Override
        protected Condition visitCondition(Condition cond)
                throws Exception {
            // Resolve the columns from select items
            ItemList siList = this.select.getSelectItems();
            Expression operand = cond.getLeft();
            if (!(operand instanceof ColumnExpression)) {
                // Ignore the expression or constant
                return cond;
            }

            int matchOrdinal = -1;
            ColumnExpression column = (ColumnExpression) operand;
            for (int i = 0; i < siList.size(); i++) {
                TableRef tbl = ((SelectItem) siList.get(i)).getTable();
                String tblName = (tbl != null)
                        ? (tbl.getName()) : null;
                String itemName = ((SelectItem) siList.get(i)).getName();
                // Check if find the matched column
                if (tblName != null && column.getTable() != null) {
                    if (CoreUtils.equalsIgnoreCase(tblName, column.getTableName())
                            && CoreUtils.equalsIgnoreCase(itemName, column.getName())) {
                        matchOrdinal = i;
                    }
                } else if (CoreUtils.equalsIgnoreCase(itemName, column.getName())) {
                    matchOrdinal = i;
                }
                if (matchOrdinal != -1) {
                    break;
                }
            }

            // Create a new condition for the matched item
            if (matchOrdinal != -1) {
                // The new condition keeps the operator, the right side and the negation, and
                // replaces only the left operand with the select item.
                return new Condition(
                        (Expression) siList
                                .get(matchOrdinal),
                        cond.getOperator(),
                        cond.getRight(), cond.isNegated());
            }
            return cond;
        }
    }

    /**
     * Closes the session and then the socket. A failure is logged at severity 1 and rethrown. When
     * open() never ran, nothing happens.
     */
    @Override
    public void close() throws Exception {

        if (this.connection != null) {
            try {
                // Disconnect the session
                closeSession(
                        this.connection,
                        this.settings);

                // Close the socket
                this.connection.transport.close();
            } catch (Exception e) {
                ContextLogger logger =
                        this.context.getLogger();
                if (logger != null) {
                    logger.log(1,
                            LogCategory.RESOURCE.withSource("CoreException"),  //$NON-NLS-1$
                            "Connection [" +  //$NON-NLS-1$
                                    settings.userConnection + "] disconnect failed. Message [" //$NON-NLS-1$
                                    + CoreUtils.errorMessage(e) + "]"); //$NON-NLS-1$
                }
                throw e;
            }
        }
    }

    @Override
    public DataMetaData getMetaData() throws Exception {
        // The method isn't required.
        return null;
    }

    @Override
    public void closeStatement(QueryStatement stmt) throws Exception {
        // The method isn't required.
    }

    @Override
    public void addBatch(QueryStatement stmt, SqlQuery query)
            throws Exception {
        this.addBatchWithParams(stmt, query, null);
    }

    /**
     * Appends one INSERT or DELETE row to the current batch, starting a new batch when the query
     * is not equal to the last batch's query. Any other operation type is rejected. Example:
     * insert A, insert A, delete B, insert A gives three batches holding rows 0-1, 2 and 3.
     */
    @Override
    public void addBatchWithParams(QueryStatement stmt, SqlQuery query, ParameterList params) throws Exception {
        if (query.getOperation() == OperationType.INSERT || query.getOperation() == OperationType.DELETE) {
            if (this.batches == null) {
                this.batches = new ArrayList<InsertBatch>();
            }

            InsertBatch batch = null;
            if (this.batches.size() > 0) {
                batch = this.batches.get(this.batches.size() - 1);
            }

            if (batch == null) {
                batch = new InsertBatch(query, this.context, this.settings, connection, useUploadApi);
                this.batches.add(batch);
            } else if (!batch.getQuery().equals(query)) {
                batch = new InsertBatch(query, this.context, this.settings, connection, useUploadApi);
                this.batches.add(batch);
            }

			// A DELETE batch joins its rows into one WHERE clause with OR instead of a VALUES
			// list. setOr runs before addRow, so this row already gets the OR separator and a
			// condition clause.
			if (query.getOperation() == OperationType.DELETE) {
				this.hasDelete = true;
				batch.setOr(true);
			}

            // statementCount is the row's global position across all batches. It sizes the results
            // array, and the fragment ranges are counted in it.
            batch.addRow(this.statementCount, params);
            this.statementCount++;
        } else {
            throw new ProviderException(
                    "CoreException",  //$NON-NLS-1$
                    "Only the INSERT and DELETE operation supported."); //$NON-NLS-1$
        }
    }

    /**
     * Resets the counter and drops all batches and recorded errors, so row numbering starts again
     * at 0 for the next run.
     */
    @Override
    public void clearBatch() throws Exception {
        this.statementCount = 0;
        if (this.batches != null) {
            this.batches.clear();
            this.batches = null;
        }
        if (this.batchErrors != null) {
            this.batchErrors.clear();
            this.batchErrors = null;
        }
    }

    /**
     * Runs every batch and returns one entry per added row: 1 when the fragment holding the row
     * succeeded, 0 otherwise. In SQL mode each fragment is one statement, and a failure records
     * its range and exception. In upload mode all fragments go into one file that is uploaded and
     * loaded, and the whole batch's rows are marked together.
     */
    @Override
    public int[] executeBatch() throws Exception {
        if ((this.batches != null)
                && (this.batches.size() != 0)) {
    		// Sized by the global row count, so indexes from every batch's ranges fit. Rows that
    		// no successful fragment covers keep the default 0.
    		int[] results = new int[this.statementCount];
    		StringBuilder sqlBuffer = new StringBuilder();
            for (int bIndex = 0; bIndex < this.batches.size(); bIndex++) {
                InsertBatch batch =
                        this.batches.get(bIndex);
                // endRow is one past the last row this batch holds, so the final fragment's range
                // stops at the batch's own rows and not at the overall count. Rows 5 to 7 give
                // endRow 8 and a final range {5, 8}.
                batch.endBatch(batch.endRow);

                // Fragments run as SQL statements when INSERT ... SELECT syntax is on or the
                // upload API is off. Otherwise the file upload below is used.
                boolean legacyMode = batch.isLegacyMode() || !useUploadApi;
                if (legacyMode) {
                    // Execute each fragment as a statement
                    while (batch.hasFragments()) {
                        sqlBuffer.setLength(0);
                        // Each fragment's rows follow that fragment's own outcome.
                        Exception error = null;
                        // forUpload is false here, so flushFragment puts the INSERT or DELETE
                        // header in front of the fragment body.
                        Integer[] range = batch.flushFragment(sqlBuffer, !legacyMode);
                        try {
                            executeStatement(
                                    this.connection,
                                    this.settings, sqlBuffer.toString());
                        } catch (Exception e) {
                            error = e;
                            if (this.batchErrors == null) {
                                this.batchErrors = 
                                		new Hashtable<Exception, Integer[]>();
                            }
                            // The exception is the key and its range the value. getUpdateStatus
                            // and getBatchError search them later.
                            this.batchErrors.put(e, range);
                        } finally {
                        	 // The range is half-open: {3, 6} marks rows 3, 4 and 5, each set to 1
                        	 // on success and 0 on failure.
                        	 for (int idx = range[0];
                        			 idx < range[1].intValue(); idx++) {
                             	results[idx] = (error == null) ? (1) : (0);
                             }
                        }                       
                    }
                    continue;
                }

                // The remote directory request is made once per session, before the first upload
                // batch.
                if (!this.uploadDirCreated) {
                    batch.createUploadDir();
                    this.uploadDirCreated = true;
                }

                batch.createTempFile();
                // Tracks the smallest start and the largest end over all fragments, with -1
                // meaning not yet set. Fragments {0, 4} and {4, 9} give {0, 9}.
                int[] fragmentRange = new int[]{-1, -1};
                while (batch.hasFragments()) {
                    sqlBuffer.setLength(0);
                    Integer[] range = batch.flushFragment(sqlBuffer, !legacyMode);
                    if (range[0].intValue() < fragmentRange[0] || fragmentRange[0] < 0) {
                        fragmentRange[0] = range[0].intValue();
                    }
                    if (range[1].intValue() > fragmentRange[1] || fragmentRange[1] < 0) {
                        fragmentRange[1] = range[1].intValue();
                    }
                    // Upload fragments carry no header, so the file holds only the row text, and
                    // each fragment is followed by a newline.
                    batch.writeLine(sqlBuffer.toString());
                    batch.writeLine("\n"); //$NON-NLS-1$
                }

                batch.closeFile();
                boolean success = false;
                // If loadIntoTable fails, the remote file is deleted, the error is not rethrown,
                // and the rows stay at 0. An exception from upload itself propagates out of
                // executeBatch once the finally has run.
                try {
                    if (batch.upload()) {
                        try {
                            batch.loadIntoTable(this.connection);
                            success = true;
                        } catch (Exception e) {
                            batch.deleteUploadFile();
                        }
                    } else {
                        batch.deleteUploadFile();
                    }
                } finally {
                    // The local temp file is deleted whatever the outcome, and rows are marked 1
                    // only after a successful load.
                    batch.deleteLocalFile();
                    if (success) {
                        for (int idx = fragmentRange[0]; idx < fragmentRange[1]; idx++) {
                            results[idx] = 1;
                        }
                    }
                }
            }
            return results;
        }
        // With nothing batched, the result is a single 0 entry rather than an empty array.
        return new int[]{0};
    }

    /**
     * Returns 0 when batchOffset falls inside the range of any recorded failure, and 1 otherwise.
     * Only SQL-mode fragment failures are recorded. Example: a failure with range {3, 6} gives 0
     * for offsets 3 to 5 and 1 for offset 6.
     */
    @Override
    public int getUpdateStatus(int batchOffset) {
        // Make sure any errors
        if (this.batchErrors == null) {
            return 1;
        }
		for (Enumeration<Exception> eIndex = this.batchErrors.keys();
                eIndex.hasMoreElements(); ) {
            Exception error = eIndex.nextElement();
            Integer[] range = this.batchErrors.get(error);
            // Entries without a two-element range are skipped.
            if (range == null || range.length != 2) {
                continue;
            }
            if (batchOffset >= range[0].intValue()
                    && batchOffset < range[1].intValue()) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Uses the same range search as getUpdateStatus and returns the exception of the fragment that
     * held the row, or null when no recorded failure covers it.
     */
    @Override
    public Exception getBatchError(int batchOffset) {
        // Make sure any errors
        if (this.batchErrors == null) {
            return null;
        }
		for (Enumeration<Exception> eIndex = this.batchErrors.keys();
                eIndex.hasMoreElements(); ) {
            Exception error = eIndex.nextElement();
            Integer[] range = this.batchErrors.get(error);
            if (range == null || range.length != 2) {
                continue;
            }
            if (batchOffset >= range[0].intValue()
                    && batchOffset < range[1].intValue()) {
                return error;
            }
        }
        return null;
    }

    /**
     * Reports 0 once clearBatch has dropped the batch list, and otherwise the number of rows added
     * since the last clear.
     */
    @Override
    public int getBatchSize() {
        return this.batches == null ? 0 : this.statementCount;
    }

    /**
     * Decides whether an operation can be retried after the session is reopened. Only a
     * RecoverableException, or another error whose message contains "Invalid SessionHandle",
     * qualifies; any other error returns false at once.
     */
    @Override
    public boolean recoverConnection(Exception error) {
        boolean result = true;
        String message = error.getMessage();
        String errorSource = null;
        if (error instanceof RecoverableException) {
            errorSource = ((RecoverableException) error).getErrorSource();
        } else {
            if (!CoreUtils.containsText(message, "Invalid SessionHandle", true)) { //$NON-NLS-1$
                return false;
            }
        }

        // An error whose source is Transport clears the transport reference before the session is
        // reopened.
        if (!CoreUtils.isEmpty(errorSource)
                && CoreUtils.equalsIgnoreCase(errorSource, "Transport")) { //$NON-NLS-1$
            this.connection.transport = null;
        }

        // A RecoverableException from openSession still leaves the result true. Any other failure
        // reports false.
        try {
            openSession(this.connection, this.settings);
        } catch (RecoverableException ie) {
            // ignore
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    @Override
    public void reportError(Exception error) {
        // The method isn't required.

    }

    // ///////////////Private Operations ///////////////////////

    // Get the database list with SHOW DATABASES
    protected SchemaInfo[] listDatabases()
            throws Exception {

        // Check the thrift session handle
        checkConnection(connection);

        // checkConnection above throws when no connection or transport exists. Each SHOW DATABASES
        // row gives the name in column 0, paired with the context catalog.
        List<SchemaInfo> databaseList = new ArrayList<SchemaInfo>();
        ResultCursor cursor = executeStatement(
                connection, settings, "SHOW DATABASES"); //$NON-NLS-1$
        try {
            while (cursor.next()) {
				databaseList.add(new SchemaInfo(
                            this.context.getCatalog(), 
                            (String) cursor.getValue(0, Types.VARCHAR), null));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return databaseList.toArray(
                new SchemaInfo[databaseList.size()]);

    }

    /**
     * Runs GetPrimaryKeys for one table, waits for it to finish, and returns a cursor over the key
     * rows. It returns null without calling the server when the schema or table is empty, and also
     * returns null after closing the operation when there is no result set.
     */
    private ThriftResultCursor queryPrimaryKeys(
            String tableCatalogName,
            String tableSchemaName,
            String tableName)
            throws Exception {

        if (CoreUtils.isEmpty(tableSchemaName) || CoreUtils.isEmpty(tableName)) {
            if (this.context.getLogger() != null) {
                this.context.getLogger().log(2, LogCategory.GENERAL.withSource("RetrievePrimaryKeys"), "Get primary keys failed as the schema or table is empty.");
            }

            return null;
        }

        TOperationHandle operHandle = null;

        try {
            TGetPrimaryKeysReq req = new TGetPrimaryKeysReq(this.connection.sessionHandle);
            req.setCatalogName(tableCatalogName);
            req.setSchemaName(tableSchemaName);
            req.setTableName(tableName);

            TGetPrimaryKeysResp resp = null;
            Object thriftLockClient = this.connection.getLock();
            synchronized (thriftLockClient) {
                resp = this.connection.client.GetPrimaryKeys(req);
            }
            checkStatus(resp.getStatus(), this.settings);

            operHandle = resp.getOperationHandle();

            TGetOperationStatusReq statusReq = new TGetOperationStatusReq(operHandle);
            TGetOperationStatusResp statusResp;
            synchronized (thriftLockClient) {
                statusResp = this.connection.client.GetOperationStatus(statusReq);
            }
            checkStatus(statusResp.getStatus(), this.settings);

            // Polls with no delay and no deadline until FINISHED. A canceled, errored or closed
            // state closes the operation and throws with the server's error message.
            while (!(statusResp.getOperationState().equals(TOperationState.FINISHED_STATE))) {
                if ((statusResp.getOperationState().equals(TOperationState.CANCELED_STATE)) ||
                        (statusResp.getOperationState().equals(TOperationState.ERROR_STATE)) ||
                        (statusResp.getOperationState().equals(TOperationState.CLOSED_STATE))) {
                    synchronized (thriftLockClient) {
                        this.connection.client.CloseOperation(new TCloseOperationReq(operHandle));
                    }
                    throw new ProviderException("HiveDataContext", "Error performing operation: " + statusResp.getErrorMessage()); //$NON-NLS-1$
                }
                synchronized (thriftLockClient) {
                    statusResp = this.connection.client.GetOperationStatus(statusReq);
                }
                checkStatus(statusResp.getStatus(), this.settings);
            }

            ThriftResultCursor schemaTableCursor;
            // The handle's hasResultSet flag decides between building a cursor and closing the
            // operation at once.
            if (operHandle.isHasResultSet()) {
                TGetResultSetMetadataResp metaResp;
                synchronized (thriftLockClient) {
                    metaResp = connection.client.GetResultSetMetadata(new TGetResultSetMetadataReq(operHandle));
                }
                checkStatus(metaResp.getStatus(), settings);

                if (this.connection.protocolVersion >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue()) {
                    schemaTableCursor = new ColumnarResultCursor(null, metaResp.getSchema(), operHandle, this.connection, this.settings.pageSize, this.settings.resultQueueSize, null, (HiveSqlContext) this.connection.sqlContext);
                } else {
                    schemaTableCursor = new RowResultCursor(null, metaResp.getSchema(), operHandle, this.connection, this.settings.pageSize, this.settings.resultQueueSize, null, (HiveSqlContext) this.connection.sqlContext);
                }
            } else {
                synchronized (thriftLockClient) {
                    this.connection.client.CloseOperation(new TCloseOperationReq(operHandle));
                }
                schemaTableCursor = null;
            }

            return schemaTableCursor;

        } catch (Exception e) {
            // Any failure, including the state errors thrown above, goes through cancelOperation,
            // which ignores errors from its own cancel and close calls, before being wrapped.
            cancelOperation(operHandle, this.connection, this.settings, e);
            throw new ProviderException("HiveDataContext", CoreUtils.errorMessage(e), e);
        }
    }

    /**
     * Follows the same request, poll and cursor steps as queryPrimaryKeys, for GetCrossReference
     * with only the foreign side set. Each row links a foreign-key column of the given table to
     * the primary-key column it references.
     */
    private ThriftResultCursor queryCrossReference(
            String foreignCatalog,
            String foreignSchema,
            String foreignTable)
            throws Exception {

        TOperationHandle operHandle = null;

        try {
            TGetCrossReferenceReq req = new TGetCrossReferenceReq(this.connection.sessionHandle);
            req.setForeignCatalogName(foreignCatalog);
            req.setForeignSchemaName(foreignSchema);
            req.setForeignTableName(foreignTable);

            TGetCrossReferenceResp resp = null;
            Object thriftLockClient = this.connection.getLock();
            synchronized (thriftLockClient) {
                resp = this.connection.client.GetCrossReference(req);
            }
            checkStatus(resp.getStatus(), this.settings);

            operHandle = resp.getOperationHandle();

            TGetOperationStatusReq statusReq = new TGetOperationStatusReq(operHandle);
            TGetOperationStatusResp statusResp;
            synchronized (thriftLockClient) {
                statusResp = this.connection.client.GetOperationStatus(statusReq);
            }
            checkStatus(statusResp.getStatus(), this.settings);

            while (!(statusResp.getOperationState().equals(TOperationState.FINISHED_STATE))) {
                if ((statusResp.getOperationState().equals(TOperationState.CANCELED_STATE)) ||
                        (statusResp.getOperationState().equals(TOperationState.ERROR_STATE)) ||
                        (statusResp.getOperationState().equals(TOperationState.CLOSED_STATE))) {
                    synchronized (thriftLockClient) {
                        this.connection.client.CloseOperation(new TCloseOperationReq(operHandle));
                    }
                    throw new ProviderException("HiveDataContext", "Error performing operation: " + statusResp.getErrorMessage());
                }
                synchronized (thriftLockClient) {
                    statusResp = this.connection.client.GetOperationStatus(statusReq);
                }
                checkStatus(statusResp.getStatus(), this.settings);
            }

            ThriftResultCursor schemaTableCursor;
            if (operHandle.isHasResultSet()) {
                TGetResultSetMetadataResp metaResp;
                synchronized (thriftLockClient) {
                    metaResp = connection.client.GetResultSetMetadata(new TGetResultSetMetadataReq(operHandle));
                }
                checkStatus(metaResp.getStatus(), settings);

                if (this.connection.protocolVersion >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue()) {
                    schemaTableCursor = new ColumnarResultCursor(null, metaResp.getSchema(), operHandle, this.connection, this.settings.pageSize, this.settings.resultQueueSize, null, (HiveSqlContext) this.connection.sqlContext);
                } else {
                    schemaTableCursor = new RowResultCursor(null, metaResp.getSchema(), operHandle, this.connection, this.settings.pageSize, this.settings.resultQueueSize, null, (HiveSqlContext) this.connection.sqlContext);
                }
            } else {
                synchronized (thriftLockClient) {
                    this.connection.client.CloseOperation(new TCloseOperationReq(operHandle));
                }
                schemaTableCursor = null;
            }

            return schemaTableCursor;

        } catch (Exception e) {
            cancelOperation(operHandle, this.connection, this.settings, e);
            throw new ProviderException("HiveDataContext", CoreUtils.errorMessage(e), e);
        }
    }

    /**
     * Builds column metadata from GetColumns and merges in primary and foreign key information
     * gathered first, keyed by column name. The key queries run only when EnablePrimaryKeys
     * (default true) is on and the server version compares at or above "2.1.0".
     */
    private Column[] queryColumns(
            String catalogName, String schemaName, String tableName, String columnName)
            throws Exception {
        // Add the pattern to the get columns request
        TGetColumnsReq req = new TGetColumnsReq(connection.sessionHandle);
        req.setCatalogName(catalogName);
        req.setSchemaName(schemaName);
        req.setTableName(tableName);
        req.setColumnName(columnName);

        Hashtable<String, String> primaryKeys = new Hashtable<String, String>();
        Hashtable<String, String> foreignKeys = new Hashtable<String, String>();

        // The version is compared with String.compareTo, character by character: "3.1.2" and
        // "2.3.9" pass, while "10.0" compares below "2.1.0" because '1' sorts before '2'.
        if (settings.enablePrimaryKeys && connection.serverVersion.compareTo("2.1.0") >= 0) {
            // A null schema falls back to the configured database for both key queries.
            ThriftResultCursor primaryKeysCursor = queryPrimaryKeys(catalogName, (schemaName == null) ? settings.database : schemaName, tableName);
            if (primaryKeysCursor != null) {
                while (primaryKeysCursor.next()) {
                    String keyColumnName = (String) primaryKeysCursor.getValue(primaryKeysCursor.findColumn("COLUMN_NAME"), Types.VARCHAR);
                    String pkName = (String) primaryKeysCursor.getValue(primaryKeysCursor.findColumn("PK_NAME"), Types.VARCHAR);
                    primaryKeys.put(keyColumnName, pkName);
                }
                primaryKeysCursor.close();
            }

            // Setup foreign keys
            ThriftResultCursor crossReferenceCursor = queryCrossReference(catalogName, (schemaName == null) ? settings.database : schemaName, tableName);
            if (crossReferenceCursor != null) {
                while (crossReferenceCursor.next()) {
                    String fkColumnName = (String) crossReferenceCursor.getValue(crossReferenceCursor.findColumn("FKCOLUMN_NAME"), Types.VARCHAR);
                    String fkName = (String) crossReferenceCursor.getValue(crossReferenceCursor.findColumn("FK_NAME"), Types.VARCHAR);
                    String pkSchema = (String) crossReferenceCursor.getValue(crossReferenceCursor.findColumn("PKTABLE_SCHEM"), Types.VARCHAR);
                    String pkTable = (String) crossReferenceCursor.getValue(crossReferenceCursor.findColumn("PKTABLE_NAME"), Types.VARCHAR);
                    String pkColumnName = (String) crossReferenceCursor.getValue(crossReferenceCursor.findColumn("PKCOLUMN_NAME"), Types.VARCHAR);
                    // Each reference has the form [fk]=[catalog].[schema].[table].[column], for
                    // example [fk_o]=[C].[sales].[cust].[id].
                    String reference = CoreUtils.format("[{0}]=[{1}].[{2}].[{3}].[{4}]", new String[]{fkName, this.context.getCatalog(), pkSchema, pkTable, pkColumnName});
                    // A column in several foreign keys gets its references joined with commas, in
                    // the order of the rows.
                    if (foreignKeys.containsKey(fkColumnName)) {
                        StringBuilder newValue = new StringBuilder();
                        newValue.append(foreignKeys.get(fkColumnName)).append(",").append(reference);
                        foreignKeys.remove(fkColumnName);
                        foreignKeys.put(fkColumnName, newValue.toString());
                    } else {
                        foreignKeys.put(fkColumnName, reference);
                    }
                }
                crossReferenceCursor.close();
            }
        }

        // Get the result set metadata
        TGetColumnsResp resp = null;
        TOperationHandle operHandle = null;
        try {
            Object thriftLockClient = connection.getLock();
            synchronized (thriftLockClient) {
                resp = connection.client.GetColumns(req);
            }

            checkStatus(resp.getStatus(), settings);

            operHandle = resp.getOperationHandle();

            TGetOperationStatusReq statusReq = new TGetOperationStatusReq(operHandle);
            TGetOperationStatusResp statusResp;
            synchronized (thriftLockClient) {
                statusResp = connection.client.GetOperationStatus(statusReq);
            }
            checkStatus(statusResp.getStatus(), settings);

            while (!(statusResp.getOperationState().equals(TOperationState.FINISHED_STATE))) {
                if ((statusResp.getOperationState().equals(TOperationState.CANCELED_STATE)) ||
                        (statusResp.getOperationState().equals(TOperationState.ERROR_STATE)) ||
                        (statusResp.getOperationState().equals(TOperationState.CLOSED_STATE))) {
                    synchronized (thriftLockClient) {
                        connection.client.CloseOperation(new TCloseOperationReq(operHandle));
                    }
                    throw new ProviderException("HiveDataContext", "Error performing operation: " + statusResp.getErrorMessage());//$NON-NLS-1$
                }
                synchronized (thriftLockClient) {
                    statusResp = connection.client.GetOperationStatus(statusReq);
                }
                checkStatus(statusResp.getStatus(), settings);
            }

            if (operHandle.isHasResultSet()) {

                TGetResultSetMetadataResp metaResp;
                synchronized (thriftLockClient) {
                    metaResp = connection.client.GetResultSetMetadata(new TGetResultSetMetadataReq(operHandle));
                }
                checkStatus(metaResp.getStatus(), settings);

                ThriftResultCursor columnsCursor = null;

                if (connection.protocolVersion >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue()) {
                    columnsCursor = new ColumnarResultCursor(null, metaResp.getSchema(), operHandle, connection, settings.pageSize, settings.resultQueueSize, null, (HiveSqlContext) connection.sqlContext);
                } else {
                    columnsCursor = new RowResultCursor(null, metaResp.getSchema(), operHandle, connection, settings.pageSize, settings.resultQueueSize, null, (HiveSqlContext) connection.sqlContext);
                }

                // A cursor without a column list is treated as "no result set" and returns null.
                if (columnsCursor.getColumns() == null) {
                    // No result set
                    return null;
                }

                List<Column> selectItems = new ArrayList<Column>();
                TypeFactory typeFactory = getTypeFactory(connection);

                // Will make the column information based on the label fir each row.    
                while (columnsCursor.next()) {
                    int col = columnsCursor.findColumn("TABLE_CAT");
                    String catName = (String) columnsCursor.getValue(col, Types.VARCHAR);

                    if (CoreUtils.isEmpty(catName)) {
                        catName = this.context.getCatalog();
                    }

                    col = columnsCursor.findColumn("TABLE_SCHEM");
                    String rowSchemaName = (String) columnsCursor.getValue(col, Types.VARCHAR);

                    col = columnsCursor.findColumn("TABLE_NAME");
                    String rowTableName = (String) columnsCursor.getValue(col, Types.VARCHAR);

                    col = columnsCursor.findColumn("COLUMN_NAME");
                    String rowColumnName = (String) columnsCursor.getValue(col, Types.VARCHAR);

                    col = columnsCursor.findColumn("DATA_TYPE");
                    // DATA_TYPE holds a java.sql.Types code.
                    int dataType = (Integer) columnsCursor.getValue(col, Types.INTEGER);

                    // Report complex, other and CHAR types as VARCHAR
                    if (dataType == Types.ARRAY || dataType == Types.JAVA_OBJECT || dataType == Types.STRUCT || dataType == Types.OTHER || dataType == Types.CHAR)
                        dataType = Types.VARCHAR;

                    // Size, precision and scale are taken from COLUMN_SIZE and DECIMAL_DIGITS
                    // according to the type; getColumnSizeInfo gives the mapping.
                    TypeDetails typeDetails =
                            getColumnSizeInfo(columnsCursor, dataType, typeFactory);

                    col = columnsCursor.findColumn("NULLABLE");
                    String isNullable = (String) columnsCursor.getValue(col, Types.VARCHAR);

                    // NULLABLE is read as text and parsed as a boolean, and a missing value gives
                    // false.
                    boolean nullable = CoreUtils.toBoolean(isNullable, false);

                    col = columnsCursor.findColumn("REMARKS");
                    String description = (String) columnsCursor.getValue(col, Types.VARCHAR);

                    col = columnsCursor.findColumn("ORDINAL_POSITION");
                    // ORDINAL_POSITION is 1-based and is made 0-based here, so ordinal 3 becomes
                    // position 2. When the value is not an Integer, the column's place in this
                    // list is used instead.
                    int defaultDisplayPosition = selectItems.size();
                    Object obj = columnsCursor.getValue(col, Types.INTEGER);
                    if (obj instanceof Integer) {
                        defaultDisplayPosition = (Integer) obj - 1;
                    }

                    col = columnsCursor.findColumn("IS_AUTO_INCREMENT");
                    String autoIncrement = (String) columnsCursor.getValue(col, Types.VARCHAR);
                    boolean isAutoIncrement = CoreUtils.toBoolean(autoIncrement, false);

                    String foreignKeyReferences = null;
                    // Key flags and references come from the maps built above, matched on the
                    // exact column name.
                    boolean isPrimaryKey = primaryKeys.containsKey(rowColumnName);
                    if (foreignKeys.containsKey(rowColumnName)) {
                        foreignKeyReferences = foreignKeys.get(rowColumnName);
                    }

                    // display data type support
                    Hashtable properties = null;
                    // SupportNativeDataType adds the server's TYPE_NAME as displayDataType, so the
                    // original type text is kept even though complex types are reported as
                    // VARCHAR.
                    if (settings.supportNativeDataType) {
                        col = columnsCursor.findColumn("TYPE_NAME");
                        String displayDataType = (String) columnsCursor.getValue(col, Types.VARCHAR);

                        if (!CoreUtils.isEmpty(displayDataType)) {
                            properties = new Hashtable();
                            properties.put("displayDataType", displayDataType);
                        }
                    }

                    Column selItem =
                            new Column(
                                    defaultDisplayPosition,
                                    catName,
                                    rowSchemaName,
                                    rowTableName,
                                    rowTableName,
                                    rowColumnName,
                                    rowColumnName,
                                    dataType,
                                    typeDetails.size,
                                    typeDetails.precision,
                                    typeDetails.scale,
                                    isAutoIncrement,
                                    isAutoIncrement,
                                    false,
                                    nullable,
                                    false,
                                    isPrimaryKey,
                                    isAutoIncrement,
                                    description,
                                    foreignKeyReferences,
                                    properties);

                    selectItems.add(selItem);
                }

                if (columnsCursor != null) {
                    columnsCursor.close();
                }
                return selectItems.toArray(
                        new Column[selectItems.size()]);
            } else {
                // With no result set, the operation is closed and null is returned, which callers
                // receive as the getColumns result.
                synchronized (thriftLockClient) {
                    connection.client.CloseOperation(new TCloseOperationReq(operHandle));
                }
                return null;
            }
        } catch (Exception e) {
            cancelOperation(operHandle, connection, settings, e);
            throw new ProviderException("HiveDataContext", CoreUtils.errorMessage(e), e);
        }
    }

    /**
     * Sends CloseSession only when a client exists and the transport is open, then clears
     * sessionHandle. A "Session does not exist!" error is treated as already closed. Other errors
     * throw through checkStatus and leave the handle set. The socket stays open, so callers close
     * the transport afterwards.
     */
    protected static void closeSession(
            HiveConnection conn, HiveSettings settings)
            throws Exception {

        if (conn.client != null && conn.transport.isOpen()) {
            TCloseSessionResp resp = null;
            synchronized (conn.getLock()) {
                resp = conn.client.CloseSession(
                        new TCloseSessionReq(conn.sessionHandle));
            }
            // The status is checked here instead of through checkStatus so that a session the
            // server has already dropped does not count as a failure.
            TStatus status = resp.getStatus();
            if (status.getStatusCode() == TStatusCode.ERROR_STATUS
                    && CoreUtils.containsText(status.getErrorMessage(),
                    "Session does not exist!", true)) { //$NON-NLS-1$
                conn.sessionHandle = null;
                logMessage(settings.userConnection,
                        settings.logger, 2,
                        "The session has closed already."); //$NON-NLS-1$
                return;
            } else {
                checkStatus(resp.getStatus(), settings);
                conn.sessionHandle = null;
            }
        }

        // Log the status
        logMessage(settings.userConnection,
                settings.logger, 2, "Closed Session."); //$NON-NLS-1$
    }

    /**
     * Maps COLUMN_SIZE and DECIMAL_DIGITS onto the factory's argument slots by type. Integers and
     * floats pass COLUMN_SIZE in the third slot; BINARY and VARCHAR in the second; DECIMAL passes
     * COLUMN_SIZE third and digits fourth; TIMESTAMP passes COLUMN_SIZE second and digits fourth.
     * Other types pass nothing. A DECIMAL of size 10 with 2 digits gives create(DECIMAL, null, 10,
     * 2).
     */
    private static TypeDetails getColumnSizeInfo(
            ThriftResultCursor columnsCursor, int sqlType, TypeFactory typeFactory)
            throws Exception {
        Object columnSize = columnsCursor.getValue(columnsCursor.findColumn("COLUMN_SIZE"), Types.INTEGER);
        Object decimalDigits = columnsCursor.getValue(columnsCursor.findColumn("DECIMAL_DIGITS"), Types.INTEGER);

        TypeDetails result = null;
        switch (sqlType) {
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.DOUBLE:
                result = typeFactory.create(sqlType, null, columnSize, null);
                break;
            case Types.BINARY:
            case Types.VARCHAR:
                result = typeFactory.create(sqlType, columnSize, null, null);
                break;
            case Types.DECIMAL:
                result = typeFactory.create(sqlType, null, columnSize, decimalDigits);
                break;
            case Types.BOOLEAN:
            case Types.DATE:
                result = typeFactory.create(sqlType, null, null, null);
                break;
            case Types.TIMESTAMP:
                result = typeFactory.create(sqlType, columnSize, null, decimalDigits);
                break;
            default:
                result = typeFactory.create(sqlType, null, null, null);
        }
        return result;
    }

    /**
     * Writes through the settings logger only. settings.logger is set only when no Logfile is
     * configured, so with a log file these messages are dropped here. The text is a
     * two-placeholder template filled with the connection string and the message.
     */
    private static void logMessage(
            String connStr,
            ContextLogger customLogger,
            int severity,
            String message) {
        if (customLogger != null) {
            customLogger.log(
                    severity,
                    LogCategory.GENERAL.withSource("Hive"),  //$NON-NLS-1$
                    "[Connection: {0}]\t{1}",  //$NON-NLS-1$
                    new String[]{connStr, message});
        }
    }

    private static TProtocolVersion toProtocolVersion(int protocolVersion) {
        return TProtocolVersion.findByValue(protocolVersion);
    }

    private static String buildUrl(HiveSettings settings)
            throws ProviderException {
        String url = settings.server;

        // check if the hostname already includes the protocol
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            url = (settings.useSsl ? "https://" : "http://") + url;
        }

        String host = "";
        int colon = url.indexOf("://") + 3;
        // A colon after the scheme means the server value already carries a port, such as h:443,
        // so the URL is used as it is.
        if (url.indexOf(':', colon) > 0) {
            host = url;
        } else {
            int slash = url.indexOf("/", colon);
            if (slash == -1)
                slash = url.length();
            host = url.substring(0, slash) + ":" + settings.port
                    + url.substring(slash);
        }

        if (!host.endsWith("/")) {
            host += "/";
        }

        // The leading slash is removed from settings.httpPath itself, so later calls see the
        // trimmed value.
        if (settings.httpPath.startsWith("/")) {
            settings.httpPath = settings.httpPath.substring(1);
        }
        return host + settings.httpPath;
    }

    /**
     * Accepts only SUCCESS_STATUS; any other code throws. A message containing "Invalid
     * SessionHandle" becomes a RecoverableException without being logged, so recoverConnection can
     * reopen the session. Other failures are logged with the full status and thrown as
     * ProviderException.
     */
    protected static void checkStatus(TStatus status, HiveSettings settings)
            throws ProviderException {
        if (status.getStatusCode() != TStatusCode.SUCCESS_STATUS) {
            // Get the error message from status
            String msg = status.getErrorMessage();
            if (msg.contains("Invalid SessionHandle")) {
                throw new RecoverableException(msg);
            }
            // Log the status
            logMessage(settings.userConnection,
                    settings.logger, 2,
                    "Error: " + status.toString());
            throw new ProviderException(
                    "HiveDataContext", //$NON-NLS-1$
                    status.getErrorMessage());
        }
    }

    /**
     * Throws before any statement is sent when there is no connection object or no transport, so
     * the error is clear instead of a null dereference deeper down.
     */
    private static void checkConnection(
            HiveConnection conn)
            throws ProviderException {

        if (conn == null) {
            throw new ProviderException(
                    "HiveDataContext", //$NON-NLS-1$
                    "The connection object doesn't exist."); //$NON-NLS-1$
        }
        if (conn.transport == null) {
            throw new ProviderException(
                    "HiveDataContext", //$NON-NLS-1$
                    "The transport doesn't exist. "); //$NON-NLS-1$
        }
    }

    private static void logInfo(ConnectionContext context, int level, String msg) {
        ContextLogger logger = context.getLogger();
        if (logger != null) {
            logger.log(level,
                    LogCategory.GENERAL.withSource("CoreException"),  //$NON-NLS-1$
                    msg);
        }
    }

    private static TypeFactory getTypeFactory(
            HiveConnection conn)
            throws Exception {
        return ((HiveSqlContext) conn.sqlContext).getTypeFactory();
    }


    /**
     * Makes sure conn has an open transport, builds a binary-protocol client on it, opens a
     * session at settings.protocolVersion, and stores the handle. A Thrift protocol error is
     * reported as a handshake failure that points at AuthScheme and TransportMode; other errors
     * are wrapped with their message.
     */
    protected void openSession(HiveConnection conn,
                                           HiveSettings settings)
            throws ProviderException {
        // Create the transport if the connection has none yet.
        if (!conn.hasTransport()) {
            try {
                conn.transport = createTransport(settings);
            } catch (Exception ex) {
                throw new ProviderException(
                        "HiveDataContext", //$NON-NLS-1$
                        ex.getMessage(), ex);
            }
        }

        if (conn.transport != null) {
            try {
                if (!conn.transport.isOpen()) {
                    conn.transport.open();
                }

                // A new client is created on each call, also over a reused transport, so the
                // client matches the transport after recovery.
                conn.client = new TCLIService.Client(
                        new TBinaryProtocol(conn.transport, true, true));

                // Connect to server and get session handle          
                conn.protocolVersion = settings.protocolVersion;
                // protocolVersion is stored as ProtocolVersion minus one, matching the enum's
                // numeric values, and findByValue maps it to the enum constant sent in the
                // request.
                TOpenSessionReq req = new TOpenSessionReq(
                        toProtocolVersion(conn.protocolVersion));

                String impersonationUser = context.getProperty("ImpersonationProxyUser");
                if (!CoreUtils.isEmpty(impersonationUser) && CoreUtils.containsText("SparkSQL", "hive", true)) { //$NON-NLS-1$
                    req.setConfiguration(new HashMap<String, String>());
                    req.getConfiguration().put("hive.server2.proxy.user", impersonationUser); //$NON-NLS-1$
                }

                TOpenSessionResp resp = null;
                synchronized (conn.getLock()) {
                    resp = conn.client.OpenSession(req);
                }
                // The session handle is stored only after a successful status, so a failed open
                // leaves the previous handle in place.
                checkStatus(resp.getStatus(), settings);
                conn.sessionHandle = resp.getSessionHandle();
                logMessage(settings.userConnection,
                        settings.logger, 2, "Opened Session.");
            } catch (TProtocolException te) {
                // The original protocol exception is not attached; only the configuration hint is
                // reported.
                throw new ProviderException(
                        "CoreException", //$NON-NLS-1$ 
                        "Protocol handshake failed, make sure the AuthScheme and TransportMode have been configured.");
            } catch (Exception ex) {
                throw new ProviderException(
                        "HiveDataContext", //$NON-NLS-1$
                        ex.getMessage(), ex);
            }
        } else {
            throw new ProviderException(
                    "HiveDataContext", //$NON-NLS-1$
                    "The transport could not be created."); //$NON-NLS-1$
        }
    }

    /**
     * Asks the server for its DBMS name and version through GetInfo. It records serverType (1 when
     * the name contains spark, else 0) and serverVersion on conn, and caches the version in the
     * _serverversion property. Returns true only when it filled in a protocol version that was
     * unset.
     */
    private boolean detectServerType(HiveConnection conn, HiveSettings settings)
            throws Exception {
        boolean isVersionUpdated = false;

        // Check the connection                
        try {
            // Check the server type
            Object thriftLockClient = conn.getLock();
            TGetInfoResp resp = null;
            synchronized (thriftLockClient) {
                resp = conn.client.GetInfo(
                        new TGetInfoReq(
                                conn.sessionHandle,
                                TGetInfoType.CLI_DBMS_NAME));
            }
            checkStatus(resp.getStatus(), settings);

            String value = resp.getInfoValue().getStringValue();
            // Mark the server as Spark (1) or Hive (0)
            if (value.toLowerCase().contains("spark")) { //$NON-NLS-1$
                conn.serverType = 1;
                logMessage(settings.userConnection, settings.logger,
                        2, "Server Type: Spark" + " (" + value + ")");//$NON-NLS-1$ //$NON-NLS-2$
            } else {
                conn.serverType = 0;
                logMessage(settings.userConnection, settings.logger,
                        2, "Server Type: Hive" + " (" + value + ")");//$NON-NLS-1$ //$NON-NLS-2$
            }

            synchronized (thriftLockClient) {
                resp = conn.client.GetInfo(
                        new TGetInfoReq(
                                conn.sessionHandle,
                                TGetInfoType.CLI_DBMS_VER));
            }
            checkStatus(resp.getStatus(), settings);
            value = resp.getInfoValue().getStringValue();
            conn.serverVersion = value;

            logMessage(settings.userConnection, settings.logger,
                    2, "Server Version: " + conn.serverVersion); //$NON-NLS-1$

            // Detect the protocol version if doen't exist
            if (this.settings.protocolVersion == 0) {
                // This runs only when ProtocolVersion was not given (stored as 0). "0.11.x" gives
                // V2 and "0.12.x" gives V3. Anything comparing at or above "0.13" as a string
                // gives V7. Other strings leave the value at 0.
                if (conn.serverVersion.startsWith("0.11")) {
                    this.settings.protocolVersion = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V2.getValue();
                    isVersionUpdated = true;
                } else if (conn.serverVersion.startsWith("0.12")) {
                    this.settings.protocolVersion = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V3.getValue();
                    isVersionUpdated = true;
                } else if (conn.serverVersion.compareTo("0.13") >= 0) {
                    this.settings.protocolVersion = TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V7.getValue();
                    isVersionUpdated = true;
                }
            }

            // Cache the server hive/spark version to the context
            this.context.setProperty("_serverversion", conn.serverVersion); //$NON-NLS-1$
            // Versions compare as text: "0.13.1" is below "0.14" and turns INSERT ... SELECT
            // syntax on, while "1.2.1" does not. This step only turns the setting on and never
            // clears a user's UseInsertSelectSyntax.
            if (conn.serverVersion.compareTo("0.14") < 0) {
                // Use INSERT SELECT clause
                settings.useInsertSelectSyntax = true;
            }

        } catch (Exception ex) {
            throw new ProviderException(
                    "HiveDataContext", //$NON-NLS-1$
                    CoreUtils.errorMessage(ex), ex);
        }
        return isVersionUpdated;
    }


    /**
     * Binds the parameters into the SQL text and reparses it. With null or empty parameters, the
     * query comes back unchanged.
     */
    private SqlQuery applyFilters(SqlQuery qi,
                                                ParameterList params)
            throws Exception {
        if (params != null && !params.isEmpty()) {

            // Apply the filter
            qi = SqlQuery.parse(
                    HiveUtils.bindParameters(qi.getSql(), params));
        }
        return qi;
    }

    /**
     * Rewrites a SELECT and runs it asynchronously with the builder's result settings. Column
     * resolution comes first, then aggregate rewriting, then parameter binding, because binding
     * reparses the SQL that the earlier steps produced.
     */
    private ResultCursor executeSelect(HiveConnection conn,
                                                        HiveSettings settings,
                                                        SqlQuery qs,
                                                        ParameterList params,
                                                        HiveSqlBuilder sqlBuilder)
            throws Exception {

        boolean resolveColumnName = !IS_SPARK && !IS_DATABRICKS;
        if (resolveColumnName) {
            // Resolve the condition columns against the select items
            new ColumnResolver().apply(qs);
        }

        // Apply the aggregates
        qs = applyAggregates(qs, sqlBuilder);

        // Apply filters
        qs = applyFilters(qs, params);

        return executeQueryWithResult(conn, qs, settings, sqlBuilder.getResultSettings());
    }

    /**
     * Rewrites function select items for the dialect. count_distinct(x) becomes
     * count(distinct(x)), and other aggregates are rebuilt with the aggregate flag set while
     * keeping name, alias and arguments. The edited items, WHERE and ORDER BY are set on the
     * builder, and its SQL is parsed into a new query.
     */
    protected static SqlQuery applyAggregates(SqlQuery qs, SqlBuilder sqlBuilder)
            throws Exception {
        SelectQuery selectBuilder = qs.getSelect();
        ItemList selectItems = selectBuilder.getSelectItems();

        for (int idx = 0; idx < selectItems.size(); idx++) {
            SelectItem si = (SelectItem) selectItems.get(idx);
            if (!(si instanceof FunctionItem)) {
                continue;
            }

            // count(distinct tablename.columnname) ...
            if (CoreUtils.equalsIgnoreCase("count_distinct", si.getName())) {
                // The distinct wrapper takes the original arguments and becomes the single
                // argument of count.
                FunctionItem distinct = new FunctionItem("distinct",
                        ((FunctionItem) si).getArguments());
                ItemList fargs = new ItemList<>();
                fargs.add(distinct);
                FunctionItem func = new FunctionItem("count",
                        fargs);
                selectItems.set(idx, func);
                continue;
            }

            // sum(tablename.columnname) ...
            // max(tablename.columnname)
            // min(tablename.columnname)
            if (FunctionNames.isAggregate(si.getName())) {
                // Non-aggregate functions are left as they are. Aggregates keep their alias, so
                // output column names do not change.
                FunctionItem func = new FunctionItem(
                        si.getName(),
                        si.getAlias(),
                        ((FunctionItem) si).getArguments(),
                        true, null);
                selectItems.set(idx, func);
            }
        }

        // The items are replaced in the original select's list, so the builder renders the
        // rewritten functions.
        sqlBuilder.setQuery(selectBuilder);
        sqlBuilder.setSelectItems(selectItems);
        sqlBuilder.setWhere(selectBuilder.getWhere());
        sqlBuilder.setOrderBy(selectBuilder.getOrderBy());

        return SqlQuery.parse(sqlBuilder.toSql(), null);
    }

    // Run a query statement and get the result set.
    protected ResultCursor executeStatement(
            HiveConnection conn,
            HiveSettings settings,
            String query)
            throws Exception {
        // Runs the statement synchronously, without status polling and without a deadline.
        return executeSql(conn, settings, query, false);
    }

    // Run a query statement and get the result set.
    protected ResultCursor executeSql(
            HiveConnection conn,
            HiveSettings settings,
            String query,
            boolean runAsync)
            throws Exception {
        // Returns the statement's cursor, or a locally built empty cursor when there is no result
        // set. With runAsync, the execute call returns at once and the status is polled until
        // FINISHED; a canceled, errored or closed state fails, and so does passing
        // AsyncQueryTimeout.
        ResultCursor cursor = null;

        synchronized (conn) {
            TOperationHandle operHandle = null;

            Object thriftLockClient = conn.getLock();
            try {
                TExecuteStatementReq req;
                TExecuteStatementResp resp;

                logMessage(settings.userConnection,
                        settings.logger, 2,
                        "Executing Query: " + query);

                if (runAsync) {
                    long endTime = 0;
                    long startTime = System.currentTimeMillis();
                    // asyncQueryTimeout is in milliseconds, and 0 or less turns the deadline off.
                    // The default of 300 seconds gives endTime = start + 300000.
                    if (settings.asyncQueryTimeout > 0) {
                        endTime = startTime + settings.asyncQueryTimeout;
                    }

                    req = new TExecuteStatementReq(conn.sessionHandle, query);
                    req.setRunAsync(true);

                    // Execute the query
                    synchronized (thriftLockClient) {
                        resp = conn.client.ExecuteStatement(req);
                    }
                    checkStatus(resp.getStatus(), settings);

                    operHandle = resp.getOperationHandle();

                    TGetOperationStatusReq statusReq = new TGetOperationStatusReq(operHandle);
                    TGetOperationStatusResp statusResp;
                    synchronized (thriftLockClient) {
                        statusResp = conn.client.GetOperationStatus(statusReq);
                    }
                    checkStatus(statusResp.getStatus(), settings);

                    long curTime = System.currentTimeMillis();

                    // The status is polled back to back with no sleep between requests, and each
                    // round trip is the only pause.
                    while (!(statusResp.getOperationState().equals(TOperationState.FINISHED_STATE))) {
                        if ((statusResp.getOperationState().equals(TOperationState.CANCELED_STATE)) ||
                                (statusResp.getOperationState().equals(TOperationState.ERROR_STATE)) ||
                                (statusResp.getOperationState().equals(TOperationState.CLOSED_STATE))) {
                            TGetOperationStatusResp errorResp;
                            synchronized (thriftLockClient) {
                                errorResp = conn.client.GetOperationStatus(statusReq);
                                conn.client.CloseOperation(new TCloseOperationReq(operHandle));
                            }
                            // The operation was closed just above. Clearing the handle keeps
                            // cancelOperation from closing it a second time.
                            operHandle = null;
                            throw new ProviderException("HiveDataContext", "Error performing operation: " + errorResp.getErrorMessage()); //$NON-NLS-1$
                        }

                        // On timeout the operation is closed and the handle cleared, so
                        // cancelOperation does not close it again and only the timeout error is
                        // wrapped.
                        if ((endTime > 0) && (curTime > endTime)) {
                            synchronized (thriftLockClient) {
                                conn.client.CloseOperation(new TCloseOperationReq(operHandle));
                            }
                            operHandle = null;
                            throw new ProviderException("HiveDataContext", "Performing operation timeout"); //$NON-NLS-1$
                        }
                        synchronized (thriftLockClient) {
                            statusResp = conn.client.GetOperationStatus(statusReq);
                        }
                        checkStatus(statusResp.getStatus(), settings);

                        curTime = System.currentTimeMillis();
                    }
                } else {
                    synchronized (thriftLockClient) {
                        resp = conn.client.ExecuteStatement(new TExecuteStatementReq(conn.sessionHandle, query));
                    }
                    checkStatus(resp.getStatus(), settings);
                    operHandle = resp.getOperationHandle();
                }

                TGetResultSetMetadataResp metaResp;
                // The handle's hasResultSet flag separates row-returning queries from statements
                // such as SET or INSERT.
                if (operHandle.isHasResultSet()) {
                    synchronized (thriftLockClient) {
                        metaResp = conn.client.GetResultSetMetadata(new TGetResultSetMetadataReq(operHandle));
                    }
                    checkStatus(metaResp.getStatus(), settings);

                    logMessage(settings.userConnection, settings.logger,
                            2, "Executed Query: " + query); //$NON-NLS-1$

                    if (conn.protocolVersion >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue()) {
                        cursor = new ColumnarResultCursor(null,
                                metaResp.getSchema(), operHandle, conn,
                                this.settings.pageSize, this.settings.resultQueueSize,
                                null, (HiveSqlContext) connection.sqlContext);
                    } else {
                        cursor = new RowResultCursor(null,
                                metaResp.getSchema(), operHandle, conn,
                                this.settings.pageSize, this.settings.resultQueueSize,
                                null, (HiveSqlContext) connection.sqlContext);
                    }
                } else {
                    synchronized (thriftLockClient) {
                        conn.client.CloseOperation(new TCloseOperationReq(operHandle));
                    }

                    logMessage(settings.userConnection, settings.logger,
                            2, "Executed Query (Empty ResultSet): " + query); //$NON-NLS-1$
                    // A statement without rows gets an empty cursor built locally, so callers can
                    // iterate and close it like any other cursor.
                    return new ResultCursorBuilder(conn.sqlContext, null).empty().build();
                }
            } catch (Exception e) {
                // With a handle, the operation is cancelled and closed. With none, because the
                // failure came first or the handle was already cleared, a transport failure
                // reopens the session.
                cancelOperation(operHandle, conn, settings, e);
                throw new ProviderException("HiveDataContext", CoreUtils.errorMessage(e), e);
            }
        }
        return cursor;
    }

    // Run a query statement and get the result set.
    protected ResultCursor executeQueryWithResult(
            HiveConnection conn,
            SqlQuery query,
            HiveSettings settings,
            ResultSettings resultSettings)
            throws Exception {
        // Asynchronous variant used for rewritten SELECTs. It passes the parsed query and
        // ResultSettings to the cursor, and when no result set comes back it returns an empty
        // cursor with an empty row list.
        ResultCursor cursor = null;
        TOperationHandle operHandle = null;

        synchronized (conn) {
            Object thriftLockClient = conn.getLock();

            try {
                TExecuteStatementReq req;
                TExecuteStatementResp resp;

                logMessage(settings.userConnection, settings.logger, 2, "Executing Query: " + query.getSql());

                long endTime = 0;
                long startTime = System.currentTimeMillis();
                if (this.settings.asyncQueryTimeout > 0) {
                    endTime = startTime + this.settings.asyncQueryTimeout;
                }

                req = new TExecuteStatementReq(conn.sessionHandle, query.getSql());
                req.setRunAsync(true);

                // Execute the query
                synchronized (thriftLockClient) {
                    resp = conn.client.ExecuteStatement(req);
                }
                checkStatus(resp.getStatus(), settings);

                operHandle = resp.getOperationHandle();

                TGetOperationStatusReq statusReq = new TGetOperationStatusReq(operHandle);
                TGetOperationStatusResp statusResp;
                synchronized (thriftLockClient) {
                    statusResp = conn.client.GetOperationStatus(statusReq);
                }
                checkStatus(statusResp.getStatus(), settings);

                long curTime = System.currentTimeMillis();
                while (!(statusResp.getOperationState().equals(TOperationState.FINISHED_STATE))) {
                    if ((statusResp.getOperationState().equals(TOperationState.CANCELED_STATE)) ||
                            (statusResp.getOperationState().equals(TOperationState.ERROR_STATE)) ||
                            (statusResp.getOperationState().equals(TOperationState.CLOSED_STATE))) {
                        synchronized (thriftLockClient) {
                            conn.client.CloseOperation(new TCloseOperationReq(operHandle));
                        }
                        operHandle = null;
                        throw new ProviderException("HiveDataContext", "Error performing operation: " + statusResp.getErrorMessage());//$NON-NLS-1$
                    }

                    if ((endTime > 0) && (curTime > endTime)) {
                        synchronized (thriftLockClient) {
                            conn.client.CloseOperation(new TCloseOperationReq(operHandle));
                        }
                        operHandle = null;
                        throw new ProviderException("HiveDataContext", "Performing operation timeout");
                    }

                    synchronized (thriftLockClient) {
                        statusResp = conn.client.GetOperationStatus(statusReq);
                    }
                    checkStatus(statusResp.getStatus(), settings);

                    curTime = System.currentTimeMillis();
                }

                // The flag is read only after polling finished, so it reflects the completed
                // operation.
                if (!operHandle.isHasResultSet()) {
                    synchronized (thriftLockClient) {
                        conn.client.CloseOperation(new TCloseOperationReq(operHandle));
                    }
                    logMessage(settings.userConnection, settings.logger, 2, "Executed Query (Empty ResultSet):" + query.getSql());
                    // getColumnsFromTable gets no table query, so the empty result has no columns.
                    return new ResultCursorBuilder(conn.sqlContext, null).withRows(getColumnsFromTable(conn.sqlContext, null), new Vector<Vector>()).build();
                }

                TGetResultSetMetadataResp metaResp;
                synchronized (thriftLockClient) {
                    metaResp = conn.client.GetResultSetMetadata(new TGetResultSetMetadataReq(operHandle));
                }
                checkStatus(metaResp.getStatus(), settings);

                logMessage(settings.userConnection, settings.logger, 2, "Executed Query: " + query.getSql());
                if (conn.protocolVersion >= TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6.getValue()) {
                    cursor = new ColumnarResultCursor(query,
                            metaResp.getSchema(), operHandle, conn,
                            settings.pageSize, this.settings.resultQueueSize,
                            resultSettings, (HiveSqlContext) conn.sqlContext);
                } else {
                    cursor = new RowResultCursor(query,
                            metaResp.getSchema(), operHandle, conn,
                            settings.pageSize, this.settings.resultQueueSize,
                            resultSettings, (HiveSqlContext) conn.sqlContext);
                }
                return cursor;

            } catch (Exception e) {
                cancelOperation(operHandle, conn, settings, e);
                throw new ProviderException("HiveDataContext", CoreUtils.errorMessage(e), e);
            }
        }
    }

    /**
     * Copies connection properties into settings with their defaults. Defaults include BINARY
     * transport, localhost:10000, the cliservice path, PLAIN auth, 10000-row pages, a queue of 5,
     * 4194304-character batch fragments and a 300-second async timeout.
     */
    private void loadSettings()
            throws Exception {

        // Load settings from the connection string
        this.settings.transportMode = CoreUtils.ifEmpty(
                this.context.getProperty("TransportMode"),  //$NON-NLS-1$
                "BINARY").toUpperCase();
        // TransportMode is upper-cased beforehand, so createTransport can compare it with equals
        // against HTTP.
        this.settings.server = CoreUtils.ifEmpty(
                this.context.getProperty("server"), "localhost"); //$NON-NLS-1$
        this.settings.port = CoreUtils.toInt(
                this.context.getProperty("port"), 10000); //$NON-NLS-1$
        this.settings.httpPath = CoreUtils.ifEmpty(
                this.context.getProperty("HTTPPath"), "cliservice"); //$NON-NLS-1$
        this.settings.user = this.context.getProperty("user"); //$NON-NLS-1$
        this.settings.password = this.context.getProperty("password"); //$NON-NLS-1$
        this.settings.database = this.context.getProperty("database"); //$NON-NLS-1$
        this.settings.userConnection = this.context.getProperty("_userconnection"); //$NON-NLS-1$

        this.settings.pageSize = CoreUtils.toInt(
                this.context.getProperty("PageSize"), 10000); //$NON-NLS-1$
        this.settings.useSsl = CoreUtils.toBoolean(
                this.context.getProperty("UseSSL"), false); //$NON-NLS-1$
        this.settings.queryPassthrough = CoreUtils.toBoolean(
                this.context.getProperty("QueryPassthrough"), false); //$NON-NLS-1$
        this.settings.useInsertSelectSyntax = CoreUtils.toBoolean(
                this.context.getProperty("UseInsertSelectSyntax"), false); //$NON-NLS-1$

        this.settings.failoverHosts = this.context.getProperty("FailoverHosts"); //$NON-NLS-1$

        this.settings.authScheme = CoreUtils.ifEmpty(this.context.getProperty("AuthScheme"), "PLAIN"); //$NON-NLS-1$

        // ProtocolVersion is stored minus one, so an unset property (default 1) becomes 0, which
        // detectServerType reads as "detect from server version". ProtocolVersion 8 is stored as
        // 7.
        this.settings.protocolVersion = CoreUtils.toInt(
                this.context.getProperty("ProtocolVersion"), //$NON-NLS-1$
                1) - 1;

        // Use anonymous credentials if the connection doesn't pass them.
        if (!CoreUtils.equalsIgnoreCase(this.settings.authScheme, "NOSASL")) { //$NON-NLS-1$
            // Except under NOSASL, a missing user and password both become anonymous, which passes
            // the PLAIN/LDAP check in createTransport. A user given without a password is left as
            // it is and fails that check.
            if (CoreUtils.isEmpty(this.settings.user) && CoreUtils.isEmpty(this.settings.password)) {
                this.settings.user = "anonymous"; //$NON-NLS-1$
                this.settings.password = "anonymous"; //$NON-NLS-1$
            }
        }

        this.settings.resultQueueSize = CoreUtils.toInt(
                this.context.getProperty("ResultQueueSize"), 5); //$NON-NLS-1$

        // A Logfile leaves settings.logger unset, which silences logMessage; the path goes to
        // HiveConnection instead.
        this.settings.logFile = this.context.getProperty("Logfile"); //$NON-NLS-1$
        if (CoreUtils.isEmpty(this.settings.logFile)) {
            this.settings.logger = this.context.getLogger();
        }

        this.settings.describeCommand = CoreUtils.ifEmpty(this.context.getProperty(
                "DescribeCommand"), "DESCRIBE"); //$NON-NLS-1$
        this.settings.detectView = CoreUtils.toBoolean(this.context.getProperty("DetectView"), true); //$NON-NLS-1$
        this.settings.enablePrimaryKeys = CoreUtils.toBoolean(this.context.getProperty("EnablePrimaryKeys"), true); //$NON-NLS-1$

        // MaxSQLLength bounds a batch fragment: addRow closes the buffer as a fragment once it
        // holds more than 4194304 characters by default.
        this.settings.maxSqlLength = CoreUtils.toInt(
                this.context.getProperty("MaxSQLLength"), 4194304); //$NON-NLS-1$

        // Seconds in the property become milliseconds, so 300 becomes 300000.
        this.settings.asyncQueryTimeout = CoreUtils.toInt(
                this.context.getProperty("AsyncQueryTimeout"), 300) * 1000; //$NON-NLS-1$

        this.settings.supportNativeDataType = CoreUtils.toBoolean(this.context.getProperty("SupportNativeDataType"), false);

        // SSH tunnel settings
        this.settings.useSsh = CoreUtils.toBoolean(this.context.getProperty("UseSSH"), false); //$NON-NLS-1$
        this.settings.sshAuthMode = this.context.getProperty("SSHAuthMode"); //$NON-NLS-1$
        this.settings.sshUser = this.context.getProperty("SSHUser"); //$NON-NLS-1$
        this.settings.sshPassword = this.context.getProperty("SSHPassword"); //$NON-NLS-1$
        this.settings.sshServer = this.context.getProperty("SSHServer"); //$NON-NLS-1$
        this.settings.sshPort = this.context.getProperty("SSHPort"); //$NON-NLS-1$
        this.settings.sshServerFingerPrint = this.context.getProperty("SSHServerFingerPrint"); //$NON-NLS-1$
        this.settings.sshClientCert = this.context.getProperty("SSHClientCert"); //$NON-NLS-1$
        this.settings.sshClientCertType = this.context.getProperty("SSHClientCertType"); //$NON-NLS-1$
        this.settings.sshClientCertSubject = this.context.getProperty("SSHClientCertSubject"); //$NON-NLS-1$
        this.settings.sshClientCertPassword = this.context.getProperty("SSHClientCertPassword"); //$NON-NLS-1$
    }

    /**
     * Builds the Thrift transport from settings. HTTP mode returns an HTTP transport on the URL
     * from buildUrl, with the credentials in its config. Binary mode picks an SSH tunnel, an SSL
     * socket or a plain socket, then wraps it in SASL for PLAIN, LDAP or KERBEROS, while NOSASL
     * uses the raw socket.
     */
    protected TTransport createTransport(
            HiveSettings settings)
            throws Exception {
        TTransport trans = null;
        String transportMode = settings.transportMode;
        String authType = settings.authScheme;

        // A case-sensitive comparison, relying on loadSettings having upper-cased the mode.
        if (transportMode.equals("HTTP")) { //$NON-NLS-1$
            // Connect to HTTP/HTTPS port
            TransportConfig config =
                    new TransportConfig(new ConfigSection("thrift"), true);
            config.put("authscheme", settings.authScheme); //$NON-NLS-1$
            config.put("user", settings.user); //$NON-NLS-1$
            config.put("password", settings.password); //$NON-NLS-1$
            config.put("usehttpkeepalive", "true"); //$NON-NLS-1$
            // A pooled context passes its pool key into the transport config.
            if (this.context instanceof PooledConnectionContext) {
                config.put("connectionpoolkey",
                        ((PooledConnectionContext) context).getPoolKey());
            }

            HiveUtils.configure(
                    config, this.context);

            trans = new HttpTransport(buildUrl(settings),
                    config, this.context);
        } else {
            // connect to BINARY port
            TTransport rtrans;

			// SSH takes precedence over SSL: the SSL settings are forwarded into the tunnel config
			// instead of building an SSL socket here.
			if (settings.useSsh) {
				TransportConfig config =	
					new TransportConfig(new ConfigSection("thrift"), true);
				HiveUtils.configure(config, this.context);
                    
				// SSH tunnel settings
				config.set("SSHAuthMode", settings.sshAuthMode); //$NON-NLS-1$
				config.set("SSHUser", settings.sshUser); //$NON-NLS-1$
				config.set("SSHPassword", settings.sshPassword); //$NON-NLS-1$
				config.set("SSHServer", settings.sshServer); //$NON-NLS-1$
				config.set("SSHPort", settings.sshPort); //$NON-NLS-1$
				config.set("SSHServerFingerPrint", settings.sshServerFingerPrint); //$NON-NLS-1$
				config.set("SSHClientCert", settings.sshClientCert); //$NON-NLS-1$
				config.set("SSHClientCertType", settings.sshClientCertType); //$NON-NLS-1$
				config.set("SSHClientCertSubject", settings.sshClientCertSubject); //$NON-NLS-1$
				config.set("SSHClientCertPassword", settings.sshClientCertPassword); //$NON-NLS-1$
					
				config.set("UseSSL", CoreUtils.booleanText(settings.useSsl)); //$NON-NLS-1$
                config.set("SSLClientCert", this.context.getProperty("SSLClientCert")); //$NON-NLS-1$
                config.set("SSLClientCertSubject", this.context.getProperty("SSLClientCertSubject")); //$NON-NLS-1$
                config.set("SSLClientCertPassword", this.context.getProperty("SSLClientCertPassword")); //$NON-NLS-1$
                config.set("SSLClientCertType", this.context.getProperty("SSLClientCertType")); //$NON-NLS-1$

        		// Create a SSH Tunnel transport
	            rtrans = new SshTunnelTransport(
                            settings.server, 
                            settings.port, 
                            config,
                            this.context.getLogger());
                            
				if (this.context instanceof SocketSettings) {
					((SshTunnelTransport) rtrans).applySettings((SocketSettings) this.context);
				}
    		} else if (settings.useSsl) {
				// The SSL factory is bound to the same server and port as the socket and takes its
				// certificate settings from the context.
				HiveSslFactory sslFac = new HiveSslFactory(
                        settings.server, settings.port);
				sslFac.configure(this.context);
					
				TransportConfig config =	
					new TransportConfig(new ConfigSection("thrift"), true);
                HiveUtils.configure(config, this.context);
                rtrans = new SslSocketTransport(
                        settings.server, 
                        settings.port, config, 
                        context.getLogger(), sslFac);
					
				if (this.context instanceof SocketSettings) {
					((SslSocketTransport) rtrans).applySettings((SocketSettings) this.context);
				}
				} else {
					TransportConfig config =	
					new TransportConfig(new ConfigSection("thrift"), true);
					HiveUtils.configure(config, this.context);
					// Create a regular socket transport
					rtrans = new SocketTransport(settings.server, settings.port, config);
					
					if (this.context instanceof SocketSettings) {
						((SocketTransport) rtrans).applySettings((SocketSettings) this.context);
					}
				}

            // An auth scheme other than NOSASL, PLAIN, LDAP or KERBEROS leaves trans null, which
            // openSession reports as a transport that could not be created.
            if (authType.compareToIgnoreCase("NOSASL") == 0) {
                trans = rtrans;
            } else {
                if (authType.compareToIgnoreCase("PLAIN") == 0
                        || authType.compareToIgnoreCase("LDAP") == 0) {
                    // PLAIN and LDAP need both a user and a password. loadSettings has already set
                    // both to anonymous when both were empty.
                    if (CoreUtils.isEmpty(settings.user) || CoreUtils.isEmpty(settings.password)) {
                        throw new ProviderException("CoreException", "The User/Password is required with PLAIN/LDAP authentication method.");
                    }

                    // Authenticate with user name and password
                    PlainAuthHelper saslHelper =
                            new PlainAuthHelper(settings.user, settings.password);
                    trans = new SaslTransport(
                            rtrans, saslHelper);
                } else if (authType.compareToIgnoreCase("KERBEROS") == 0) {
                    // Authenticate using Kerberos
                    String saslQop = null;

                    // UseJGSS picks the JGSS helper, with no QOP set. Otherwise the Kerberos
                    // helper is used with saslQop, which defaults to auth.
                    String useJgssProp = this.context.getProperty("UseJGSS");
                    if (CoreUtils.toBoolean(useJgssProp, false)) {
                        JgssAuthHelper saslHelper =
                                new JgssAuthHelper(this.context);
                        saslHelper.setClientMode(true);
                        trans = new SaslTransport(rtrans, saslHelper);
                    } else {
                        // Authenticate using Kerberos
                        saslQop = CoreUtils.ifEmpty(this.context.getProperty("saslQop"), "auth");

                        KerberosAuthHelper saslHelper =
                                new KerberosAuthHelper(this.context);
                        saslHelper.setClientMode(true);
                        SaslTransport saslTransport = new SaslTransport(rtrans, saslHelper);
                        saslTransport.setQop(saslQop);
                        trans = saslTransport;
                    }
                }
            }
        }
        return trans;
    }

    /**
     * Connects to the ZooKeeper quorum, waits up to zkTimeout for SyncConnected, and reads the
     * children of /namespace. Each child name is parsed for serverUri=host:port; when that gives
     * nothing, the child's data is parsed instead. Addresses are joined with a trailing comma,
     * such as "h1:10000,h2:10001,", and the client is closed in every case.
     */
    private String discoverZooKeeper(String connectString, String namespace, int zkTimeout) throws Exception {
        ZooKeeper zookeeper = null;
        StringBuilder result = new StringBuilder();
        try {
            final CountDownLatch connectedSignal = new CountDownLatch(1);

            zookeeper = new ZooKeeper(connectString, zkTimeout, new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                    if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                        connectedSignal.countDown();
                    }
                }
            });

            // await returns false on timeout without throwing, so the state check below is what
            // turns a timeout into an error.
            connectedSignal.await(zkTimeout, TimeUnit.MILLISECONDS);
            ZooKeeper.States zkStates = zookeeper.getState();
            if (zkStates != ZooKeeper.States.CONNECTED) {
                throw new ProviderException("HiveDataContest", "Timeout: Failed to connect ZooKeeper");
            }

            // The namespace becomes an absolute path, so namespace hs2 reads the children of /hs2.
            String group = "/" + namespace;
            List<String> list = zookeeper.getChildren(group, false);
            for (int i = 0; i < list.size(); i++) {
                String curServerName = list.get(i);
                StringBuilder connStringZk = new StringBuilder();

                logInfo(this.context, 3, "ZooKeeper Hive Server: " + curServerName);
                // A child named serverUri=h1:10000;sequence=0001 gives h1:10000. Pairs without
                // exactly one '=' and URIs without exactly one ':' add nothing.
                for (String pair : curServerName.split(";")) {
                    String[] propVal = pair.split("=");
                    if (propVal != null && propVal.length == 2 && CoreUtils.equalsIgnoreCase("serverUri", propVal[0])) {
                        String serverMetaData = propVal[1];
                        String[] hostAndPort = serverMetaData.split(":");
                        if (hostAndPort != null && hostAndPort.length == 2) {
                            connStringZk.append(hostAndPort[0]).append(":").append(hostAndPort[1]);
                        }
                    }
                }

                // Data is read only when the name gave no address. exists(path, true) also leaves
                // a watch with the default watcher.
                if (connStringZk.length() == 0) {
                    if (zookeeper.exists(group + "/" + curServerName, true) != null) {
                        byte[] data = zookeeper.getData(group + "/" + curServerName, null, null);
                        logInfo(this.context, 3, "ZooKeeper Hive Data: " + CoreUtils.decode(data));
                        String connStringExtracted = parseHiveServerAddress(CoreUtils.decode(data));
                        if (!CoreUtils.isEmpty(connStringExtracted)) {
                            result.append(connStringExtracted).append(",");
                            logInfo(this.context, 1, "ZooKeeper Hive Connection String Details: " + connStringExtracted);
                        }
                    }
                } else {
                    result.append(connStringZk.toString()).append(",");
                }
            }
        } finally {
            if (zookeeper != null)
                zookeeper.close();
        }
        return result.toString();
    }

    /**
     * Reads semicolon-separated key=value pairs after lower-casing the whole text, and returns
     * host:port from hive.server2.thrift.bind.host and hive.server2.thrift.port, or null when
     * either is missing. Because of the lower-casing, the host comes back lower-case.
     */
    private String parseHiveServerAddress(String data) throws ProviderException {
        String host = null;
        String port = null;
        String[] list = data.toLowerCase().split(";");
        for (String pair : list) {
            String[] propVal = pair.split("=");
            if (propVal != null && propVal.length == 2) {
                String key = propVal[0].toLowerCase();
                String value = propVal[1];
                if (key.equals("hive.server2.thrift.bind.host")) {
                    host = value;
                } else if (key.equals("hive.server2.thrift.port")) {
                    port = value;
                }
            }
        }

        if (!CoreUtils.isEmpty(host) && !CoreUtils.isEmpty(port))
            return host + ":" + port;
        else
            return null;
    }

    /**
     * Rewrites the server and port properties, and then the settings, from a comma-separated
     * host:port list. With prependPrimaryHost, the current server and port lead the lists. Entries
     * that do not split into exactly host and port are dropped. An empty list changes nothing.
     */
    private void setHosts(String hosts, boolean prependPrimaryHost) throws Exception {
        if (!CoreUtils.isEmpty(hosts)) {
            StringBuilder server = new StringBuilder();
            StringBuilder port = new StringBuilder();
            String[] urls = CoreUtils.split(hosts, true, ","); //$NON-NLS-1$
            if (urls.length > 0 && prependPrimaryHost) {
                server.append(this.settings.server).append(",");
                port.append(this.settings.port).append(",");
            }
            for (int idx = 0; idx < urls.length; idx++) {
                String[] split = CoreUtils.split(urls[idx], true, ":");
                if (split.length == 2) {
                    server.append(split[0]);
                    port.append(split[1]);

                    // A comma is added only when another entry follows.
                    if (idx + 1 < urls.length) {
                        server.append(",");
                        port.append(",");
                    }
                }
            }

            this.context.setProperty("server", server.toString()); //$NON-NLS-1$
            this.context.setProperty("port", port.toString()); //$NON-NLS-1$

            this.settings.server = this.context.getProperty("server"); //$NON-NLS-1$
            this.settings.port = CoreUtils.toInt(this.context.getProperty("port"), 10000); //$NON-NLS-1$

        }
    }

    /**
     * Collects the scan columns of each column group that the SQL context reports for tableQuery.
     * With a null tableQuery, or a context that is not a HiveSqlContext, it returns an empty
     * array. Groups come from a Hashtable, so their order follows its enumeration.
     */
    private Column[] getColumnsFromTable(SqlContext dc,
                                             TableQuery tableQuery) throws Exception {
        Column[] selectItems = new Column[0];
        // Default Data Context
        HiveSqlContext dataContext = null;

        if (dc instanceof HiveSqlContext) {
            dataContext = (HiveSqlContext) dc;
        }

        // Get the scan columns
        Hashtable<String, ColumnGroup> tableColumns = null;
        if ((dataContext != null) && (tableQuery != null)) {
            tableColumns = dataContext.getTableColumns(tableQuery);
            Enumeration<String> eIdx = tableColumns.keys();
            List<Column> itemList = new ArrayList<Column>();
            ColumnGroup group = null;
            while (eIdx.hasMoreElements()) {
                // Select the columns
                group = tableColumns.get(eIdx.nextElement());
                for (int i = 0; i < group.size(); i++) {
                    itemList.add(group.get(i));
                }
            }
            selectItems = new Column[itemList.size()];
            for (int i = 0; i < selectItems.length; i++) {
                selectItems[i] = itemList.get(i);
            }
        }
        return selectItems;
    }

    /**
     * buildSqlQuery builds one INSERT from the query and parameters, with every VALUES row. The
     * result is "<insert prefix> VALUES (v1, v2), (v3, v4)", or with INSERT ... SELECT syntax,
     * "<insert prefix> SELECT T.* FROM ( SELECT STACK (2, v1, v2, v3, v4)) AS T".
     */
    private String buildSqlQuery(
            SqlQuery qs, ParameterList params)
            throws Exception {
        // Build the convert query statement
        StringBuilder sqlBuilder = new StringBuilder();

        // Append the statement prefix
        appendSelectPrefix(
                qs, settings, sqlBuilder, this.connection);
        // The full table column list decides the order of the values and which columns receive
        // NULL.
        TableRef baseTable = qs.getTableQuery().getTable();
        Column[] columns = HiveUtils.getColumns(
                this.context, baseTable.getCatalog(),
                baseTable.getSchema(), baseTable.getName());

        // Bind the parameters into the query
        if (params != null) {
            // Parameters are bound into the query itself before the rows are built.
            HiveUtils.bindParameters(qs, params,
                    this.connection.sqlContext.getEncoder());
        }

        // Append select items, row by row
        int rowCount = Math.max(1, qs.getInsert().getValueRows().size());
        HiveSqlBuilder valuesBuilder = new HiveSqlBuilder(this.connection);
        StringBuilder valueRows = new StringBuilder();
        // rowCount is at least 1, so an INSERT with no VALUES rows still produces one row from
        // parameters or named items.
        for (int row = 0; row < rowCount; row++) {
            ItemList selectItems = buildSelectItems(
                    params, columns, qs.getInsert(), row);
            String values = valuesBuilder.formatValues(selectItems);
            // Rows get parentheses only in VALUES mode. For STACK the values are listed flat, and
            // the row count tells STACK how to split them: 2 rows of 2 values give STACK (2, v1,
            // v2, v3, v4).
            valueRows.append(row > 0 ? ", " : "").append(settings.useInsertSelectSyntax ? values : "(" + values + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (settings.useInsertSelectSyntax) {
            sqlBuilder.append("( SELECT STACK (").append(rowCount).append(", ") //$NON-NLS-1$
                    .append(valueRows.toString()).append(")) AS T"); //$NON-NLS-1$
        } else {
            sqlBuilder.append(valueRows);
        }
        return sqlBuilder.toString();
    }

    /**
     * Appends one batched row's values to buffer. They are bare for INSERT ... SELECT syntax or
     * for newline-separated upload rows, and wrapped in parentheses otherwise. Only VALUES row 0
     * of the query is read, and each batched row's data comes in through its own parameters.
     */
    private static void appendValuesClause(
            SqlQuery qs,
            Column[] columns,
            HiveSqlBuilder sqlGenerator,
            ParameterList params,
            StringBuilder buffer,
            HiveSettings settings,
            boolean lineSeparated,
            ValueEncoder encodingManager)
            throws Exception {

        // Bind the parameters into the query
        if (params != null) {
            HiveUtils.bindParameters(qs,
                    params, encodingManager);
        }

        // Append select items
        ItemList<SelectItem> selectItems = buildSelectItems(
                params, columns, qs.getInsert(), 0);
        // STACK needs the values flat, and the upload file takes one bare row per line, so only
        // plain SQL batches get parentheses.
        if (settings.useInsertSelectSyntax) {
            sqlGenerator.appendValues(selectItems, buffer);
        } else if (!lineSeparated) {
            buffer.append("(");
            sqlGenerator.appendValues(selectItems, buffer);
            buffer.append(")");
        } else {
            sqlGenerator.appendValues(selectItems, buffer);
        }
    }

    /**
     * Appends one DELETE row's condition, with its parameters bound, wrapped as " (cond) " so that
     * rows can be joined with OR into a single WHERE.
     */
    private static void appendConditionClause(
            SqlQuery qs,
            HiveSqlBuilder sqlGenerator,
            ParameterList params,
            StringBuilder buffer,
            ValueEncoder encodingManager)
            throws Exception {

        // Bind the parameters into the query
        if (params != null) {
            HiveUtils.bindParameters(qs,
                    params, encodingManager);
        }
        buffer.append(" (");
        buffer.append(sqlGenerator.formatCondition(
                qs.getDelete().getCondition()));
        buffer.append(") ");
    }

    /**
     * Renders an INSERT header for the table with table-name-only options, then adds "SELECT T.*
     * FROM " or "VALUES " depending on useInsertSelectSyntax. The row text from buildSqlQuery or a
     * batch fragment follows.
     */
    private static void appendSelectPrefix(
            SqlQuery qs,
            HiveSettings settings,
            StringBuilder sqlBuilder,
            HiveConnection conn)
            throws Exception {

        HiveSqlBuilder sqlGenerator = new HiveSqlBuilder(conn);
        SqlOptions option = HiveSqlBuilder.DIALECT.createOptions();
        // Table-name-only keeps the header to the target table without the column list, so the
        // values must cover every table column in order, which buildSelectItems ensures.
        option.setTableNameOnly(true);
        sqlGenerator.setOptions(option);

        // Make the select prefix with table name only
        TableQuery tableQuery = qs.getTableQuery();
        sqlGenerator.setQuery(new InsertQuery(null));
        sqlGenerator.setTable(tableQuery.getTable());
        sqlBuilder.append(sqlGenerator.toSql());

        // Prepend prefix for select query
        if (settings.useInsertSelectSyntax) {
            sqlBuilder.append("SELECT T.* FROM "); //$NON-NLS-1$
        } else {
            sqlBuilder.append("VALUES "); //$NON-NLS-1$
        }
    }

    /**
     * Renders a DELETE header for the table and appends " WHERE ", so OR-joined conditions can
     * follow. Rows with a = 1 and a = 2 become the header, then WHERE  (a = 1)  OR  (a = 2).
     */
    private static void appendWhereHeader(
            SqlQuery qs,
            StringBuilder sqlBuilder,
            HiveConnection conn)
            throws Exception {

        HiveSqlBuilder sqlGenerator = new HiveSqlBuilder(conn);

        // Make the DELETE prefix with table name only
        TableQuery tableQuery = qs.getTableQuery();
        sqlGenerator.setQuery(new DeleteQuery(null));
        sqlGenerator.setTable(tableQuery.getTable());
        sqlBuilder.append(sqlGenerator.toSql());

        sqlBuilder.append(" WHERE ");
    }

    /**
     * buildSelectItems returns one item per table column, in table order, and fills columns not
     * supplied with a NULL constant. Values come from the parameters when their count equals the
     * column count, else from the VALUES row numbered row, else from named insert items matched
     * case-insensitively, with that row's values.
     */
    protected static ItemList<SelectItem> buildSelectItems(
            ParameterList params,
            Column[] columns,
            InsertQuery sq,
            int row) {

        ItemList sitems = new ItemList<>();

        // Keyed by lower-cased column name, so the lookups below ignore case.
        Hashtable cinfo = new Hashtable<>();

        ItemList items = sq.getItems();
        // Resolve the selected query items
        if (items.size() == 0) {
            // Parameters are used by position only when their count equals the table's column
            // count. Otherwise the requested VALUES row is used, if there is one.
            if (params != null && params.size() == columns.length) {
                // Append the parameters
                Parameter param;
                for (int idx = 0; idx < columns.length; idx++) {
                    param = params.get(idx);
                    Column column = columns[idx];
                    cinfo.put(column.getName().toLowerCase(),
                            new ColumnExpression(column.getName(),
                                    new ConstantExpression(
                                            new ConstantValue(param.getType(),
                                                    param.getValue(), null))));
                }
            } else if (sq.getValueRows().size() > 0) {
                ItemList rows = sq.getValueRows();
                // Only the row asked for is read; the caller asks for each row in turn.
                Expression[] values = (Expression[]) rows.get(row);
                // VALUES position i is taken as table column i.
                for (int idx = 0; idx < columns.length; idx++) {
                    cinfo.put(columns[idx].getName().toLowerCase(),
                            new ColumnExpression(columns[idx].getName(),
                                    values[idx]));
                }
            }
        } else {
            // Append selected table query items
            SelectItem si;
            for (int idx = 0; idx < items.size(); idx++) {
                si = (SelectItem) items.get(idx);
                String key = (si.getName()).toLowerCase();
                if (si.isExpression()) {
                    // The item holds the first row's value; the row asked for has it at the same
                    // place.
                    Expression value = ((Expression[]) sq.getValueRows().get(row))[idx];
                    cinfo.put(key, new ColumnExpression(key,
                            new ConstantExpression(value.getConstant())));
                } else {
                    // Non-expression items are stored as they are under their lower-cased name.
                    cinfo.put(key, si);
                }

            }
        }

        // Resolve the selected columns
        String name;
        // The output follows table order with one item per column. Columns (id, name, city) with
        // only id and name supplied give id, name, NULL.
        for (int idx = 0; idx < columns.length; idx++) {
            name = columns[idx].getName().toLowerCase();
            if (cinfo.containsKey(name)) {
                sitems.add(cinfo.get(name));
            } else {
                // Append NULL if column doesn't exist        
                sitems.add(new ColumnExpression(columns[idx].getName(),
                        new ConstantExpression(
                                new ConstantValue(
                                        ValueType.NULL,
                                        "NULL")))); //$NON-NLS-1$
            }
        }
        return sitems;
    }

    /**
     * Recognises SELECT * FROM NativeQuery(<sql>) and turns it into a native HiveStatement over
     * the inner SQL, keeping the request's parameters, max rows and options. It returns null for
     * requests without a SELECT, for selects not from a table function, and for other table
     * functions. Any other use of NativeQuery is rejected.
     */
    private static QueryStatement tryNativeQuery(ConnectionContext context, QueryRequest request) throws Exception {
		if (request.getQuery() == null || request.getQuery().getSelect() == null) {
    		// no logic on EXECUTE SELECT
    		return null;
    	}
		
		SelectQuery select = request.getQuery().getSelect();
		if (select.getTable() == null || !select.getTable().isFunction()) {
			// return null if not from a table function query
			return null;
		}		
		
		// table function query
		TableRef table = select.getTable();
		// The name check ignores case, and all other select clauses must be absent, so adding a
		// WHERE, ORDER BY, join, group, limit or offset leads to the error below.
		if (CoreUtils.equalsIgnoreCase("NativeQuery", table.getName())) {
    		// check if is select * from native query
			if (select.getSelectItems().size() == 1 && select.getSelectItems().get(0) instanceof AllColumnsItem &&
					select.getWhere() == null &&
					(select.getOrderBy() == null || select.getOrderBy().size() == 0) &&
					(select.getGroupBy() == null || select.getGroupBy().size() == 0) &&
					(select.getJoins() == null || select.getJoins().size() == 0) &&
					select.getLimit() == null && select.getOffset() == null) {
				// NATIVE QUERY(...)
				SqlQuery q;
				// The inner query is either a query literal used as raw text, or a constant whose
				// formatted value is parsed as SQL.
				if (table.getFunction().getArguments().get(0) instanceof QueryLiteral) {
					QueryLiteral query = (QueryLiteral) table.getFunction().getArguments().get(0);
					q = new SqlQuery(query.getText());
				}
				else {
					ConstantValue qry = ((Expression) table.getFunction().getArguments().get(0)).getConstant();
					
					q = SqlQuery.parse(qry.format(""));
				}
				QueryRequest req = new QueryRequest(q, 
						request.getParameters(), request.getMaxRows(), request.getOptions());					
            	HiveStatement stmt = new HiveStatement(context, req);            	            	
            	stmt.setNativeQuery(true);
            	return stmt;
			}
			
			throw ErrorFactory.create("NativeQuery", "The query cannot be executed. When NativeQuery is used, only SELECT * FROM NativeQuery() is allowed.", new Object[0]);
		}
		
		return null;
	}

    // Close operation handle after an exception was hit
    private void cancelOperation(TOperationHandle operHandle, HiveConnection conn, HiveSettings settings, Exception e) throws Exception {
        // With a handle, cancel and close are each tried and their errors ignored, so the caller's
        // original error is what surfaces. Without a handle, only a TTransportException leads to
        // recovery.
        if (operHandle != null) {
            Object thriftLockClient = conn.getLock();
            try {
                synchronized (thriftLockClient) {
                    conn.client.CancelOperation(new TCancelOperationReq(operHandle));
                }
            } catch (Exception e1) {
                // Ignore the exception
            }

            try {
                synchronized (thriftLockClient) {
                    conn.client.CloseOperation(new TCloseOperationReq(operHandle));
                }
            } catch (Exception e1) {
                // Ignore the exception
            }

        } else {
            // Recovery closes the session, ignoring errors, closes the socket, and opens a new
            // session, which reopens the same transport object.
            if (e instanceof TTransportException) {
                try {
                    closeSession(conn, settings);
                } catch (Exception e1) {
                    // Ignore the exception
                }
                conn.transport.close();
                openSession(conn, settings);
            }
        }
    }

    /**
     * Collects the rows of one INSERT or DELETE statement into text fragments bounded by
     * MaxSQLLength, each tagged with its [start, end) global row range, and sends them as SQL or
     * through a file upload. Rows are added in increasing order, and endBatch runs before the
     * fragments are flushed.
     */
    class InsertBatch {

        private HiveSqlBuilder sqlBuilder;
        private ConnectionContext context;
        private HiveSettings settings;
        private HiveConnection connection;

        private SqlQuery query;
        private StringBuilder buffer;
        private String fileName;
        private String localPath;
        private String dbfsPath;
        private RandomAccessFile file;
        private LinkedList<BatchFragment> fragments;
        /**
         * Taken from the upload flag. Rows are joined with newlines for the upload file instead of
         * commas or OR.
         */
        private boolean newlineSeparated;

        private Column[] columns;

        /**
         * Set for DELETE batches, so rows become OR-joined conditions instead of value tuples.
         */
        private boolean useOr = false;
        /**
         * Global index of the first row in the buffer being filled, which is the start of the next
         * fragment's range.
         */
        private int offset;
        /**
         * Row after the last one added. The batch holds only its own rows of the global count, so
         * its last fragment ends here.
         */
        private int endRow;

        public InsertBatch(SqlQuery query,
                           ConnectionContext context,
                           HiveSettings settings,
                           HiveConnection connection,
                           boolean newlineSeparated) {
            this.query = query;
            this.settings = settings;
            this.context = context;

            this.buffer = new StringBuilder();
            this.fragments = new LinkedList<BatchFragment>();

            this.connection = connection;
            this.sqlBuilder = new HiveSqlBuilder(connection);
            SqlOptions option = HiveSqlBuilder.DIALECT.createOptions();
            option.setTableNameOnly(true);
            this.sqlBuilder.setOptions(option);
            this.newlineSeparated = newlineSeparated;
        }

        /**
         * INSERT ... SELECT syntax forces SQL fragments even when the upload API is on.
         */
        public boolean isLegacyMode() {
            return this.settings.useInsertSelectSyntax;
        }

        /**
         * Asks the file-store REST endpoint on the server host to create
         * /FileStore/shared_uploads/<user>, with the password sent as bearer token. Errors are
         * only logged at severity 3.
         */
        public void createUploadDir() {
            try {

                RestRequest restRequest = new RestRequest();
                restRequest.setPoolKey("testPoolKey");
                restRequest.setHttpVersion("1.1"); //$NON-NLS-1$
                restRequest.setUrl("https://" + settings.server + "/api/2.0/dbfs/mkdirs"); //$NON-NLS-1$
                restRequest.setAuthorization("Bearer " + settings.password); //$NON-NLS-1$
                restRequest.setContentType("application/json"); //$NON-NLS-1$
                restRequest.setAccept("*/*"); //$NON-NLS-1$
                restRequest.addHeader("Accept-Encoding", "gzip, deflate, br"); //$NON-NLS-1$
                restRequest.setLogger(this.context.getLogger());

                RestClient restClient = new RestClient(restRequest, true);
                String body = "{\"path\":\"/FileStore/shared_uploads/" + settings.user + "\"}"; //$NON-NLS-1$
                restClient.setBody(body);
                restClient.send();
            } catch (Exception e) {
                this.context.getLogger().log(3, LogCategory.GENERAL, "Error to make upload dir"); //$NON-NLS-1$
            }
        }

        /**
         * Creates a local temp CSV named from the current time and records the matching remote
         * path under the user's upload folder. The RandomAccessFile stays open until closeFile.
         */
        public void createTempFile() throws Exception {
            this.fileName = "tempUploadFile" + System.currentTimeMillis() + ".csv"; //$NON-NLS-1$
            this.localPath = CoreUtils.combinePath(CoreUtils.getTempPath(), fileName);
            this.dbfsPath = "/FileStore/shared_uploads/" + settings.user + "/" + fileName; //$NON-NLS-1$ //$NON-NLS-2$
            this.file = new RandomAccessFile(localPath, "rw"); //$NON-NLS-1$

        }

        /**
         * Writes the encoded text with no newline of its own; the caller writes the separator.
         */
        public void writeLine(String line) throws Exception {
            this.file.write(CoreUtils.encode(line));
        }

        public void closeFile() throws Exception {
            this.file.close();
        }

        /**
         * Sends the local file as multipart form data together with the remote path, retrying
         * recoverable errors. A RecoverableException, thrown directly or found in a
         * ProviderException's cause chain, is retried until the retry limit, then thrown. A
         * non-recoverable ProviderException is rethrown at once, and any other exception is thrown
         * after the loop. A normal return is true.
         */
        public boolean upload() throws Exception {

            RestRequest restRequest = new RestRequest();
            restRequest.setPoolKey("testPoolKey");
            restRequest.setHttpVersion("1.1"); //$NON-NLS-1$
            restRequest.setUrl("https://" + settings.server + "/api/2.0/dbfs/put"); //$NON-NLS-1$
            restRequest.setAuthorization("Bearer " + settings.password); //$NON-NLS-1$
            restRequest.setContentType("multipart/form-data"); //$NON-NLS-1$
            restRequest.setAccept("*/*"); //$NON-NLS-1$
            restRequest.setLogger(this.context.getLogger());
            restRequest.addHeader("Accept-Encoding", "gzip, deflate, br"); //$NON-NLS-1$
            restRequest.addHeader("Connection", "keepalive"); //$NON-NLS-1$

            RestClient restClient =
                    new RestClient(restRequest, true);
            restClient.addFormField("path", dbfsPath); //$NON-NLS-1$
            restClient.addFile("contents", this.localPath); //$NON-NLS-1$

            Exception lastException = null;
            // retries counts attempts made. With a limit of 3 the request goes out at most 4
            // times: failures on attempts 1 to 3 retry, and the 4th failure gives up.
            int numRetries = RetrySettings.getMaxRetries(this.context);
            int retries = 0;

            int retryInterval = RetrySettings.getRetryInterval(this.context);
            boolean retry = true;

            do {
                try {
                    retries++;
                    restClient.sendMultipart();
                    lastException = null;
                    break;
                } catch (ProviderException re) {
                    // The cause chain is walked to the first RecoverableException, so a wrapped
                    // retryable error is still retried.
                    RecoverableException retryableError = null;
                    if (re instanceof RecoverableException)
                        retryableError = (RecoverableException) re;

                                /* Retrieve the cause exception and break */
                    else if (CoreUtils.hasCause(re, RecoverableException.class)) {
                        Throwable childRe = re.getCause();
                        while (childRe != null) {
                            if (childRe instanceof RecoverableException) {
                                retryableError = (RecoverableException) childRe;
                                break;
                            }
                            childRe = childRe.getCause();
                        }
                    }

                    if (retryableError != null) {
                        if (retries <= numRetries) {
                            int retryAfter = retryableError.getRetryAfter();
                            // A positive retry-after from the server replaces the interval for
                            // this wait and for later ones.
                            if (retryAfter > 0) {
                                retryInterval = retryAfter;
                            }
                            if (this.context.getLogger() != null) {
                                this.context
                                        .getLogger()
                                        .log(1,
                                                LogCategory.GENERAL
                                                        .withSource("ProviderDV"), //$NON-NLS-1$
                                                Messages.format(
                                                        "Retrying the request attempt number [{0}] after finding error: {1}", Integer.valueOf(retries), CoreUtils.errorMessage(retryableError)));
                            }
                            // An interrupted sleep is swallowed, and the do-while condition, still
                            // true, starts the next attempt.
                            try {
                                Thread.sleep(retryInterval);
                                continue;
                            } catch (InterruptedException ie) {
                                // Ignore
                            }
                        } else {
                            lastException = retryableError;
                            break;
                        }
                    } else {
                        // Non-recoverable provider errors leave the loop at once, without
                        // retrying.
                        throw re;
                    }
                } catch (Exception re) {
                    lastException = re;
                    retry = false;
                }
            } while (retry);

            if (lastException != null) {
                throw lastException;
            }

            return lastException == null;
        }

        /**
         * Runs LOAD DATA LOCAL INPATH on the uploaded file into the query's qualified table, then
         * checks the execute status and a single operation-status reply.
         */
        public void loadIntoTable(HiveConnection conn) throws Exception {
            String table = this.query.getTableQuery().getQualifiedName();
            String statement = "LOAD DATA LOCAL INPATH 'dbfs:" + dbfsPath //$NON-NLS-1$
                    + "' INTO TABLE " + table + ";"; //$NON-NLS-1$
            Object thriftLockClient = conn.getLock();
            TExecuteStatementReq execReq = 
                    new TExecuteStatementReq(conn.sessionHandle, statement);
            TExecuteStatementResp execResp;
            synchronized (thriftLockClient) {
                execResp = conn.client.ExecuteStatement(execReq);
            }
            HiveDataContext.checkStatus(execResp.getStatus(), settings);

            TGetOperationStatusResp statusResp;
            synchronized (thriftLockClient) {
                statusResp = conn.client.GetOperationStatus(new TGetOperationStatusReq(execResp.getOperationHandle()));
            }
            HiveDataContext.checkStatus(statusResp.getStatus(), settings);
        }

        /**
         * Deletes the remote file with recursive set. Errors are only logged at severity 3, so
         * cleanup never hides the original outcome.
         */
        public void deleteUploadFile() {
            try {

                RestRequest restRequest = new RestRequest();
                restRequest.setPoolKey("testPoolKey");
                restRequest.setHttpVersion("1.1"); //$NON-NLS-1$
                restRequest.setUrl("https://" + settings.server + "/api/2.0/dbfs/delete"); //$NON-NLS-1$
                restRequest.setAuthorization("Bearer " + settings.password); //$NON-NLS-1$
                restRequest.setContentType("application/json"); //$NON-NLS-1$
                restRequest.setAccept("*/*"); //$NON-NLS-1$
                restRequest.setLogger(this.context.getLogger());
                restRequest.addHeader("Accept-Encoding", "gzip, deflate, br"); //$NON-NLS-1$

                RestClient restClient = new RestClient(restRequest, true);
                String body = "{\"path\":\"" + dbfsPath + "\",\"recursive\":true}"; //$NON-NLS-1$
                restClient.setBody(body);
                restClient.send();
            } catch (Exception e) {
                this.context.getLogger().log(3, LogCategory.GENERAL, "Error to delete upload file"); //$NON-NLS-1$
            }

        }

        public void deleteLocalFile() {
            CoreUtils.deleteFile(this.localPath);
        }

        public SqlQuery getQuery() {
            return this.query;
        }

        /**
         * Appends one row to the buffer and moves endRow forward. The first row loads the table's
         * columns and sets offset. If the buffer already exceeds MaxSQLLength, it is closed as
         * fragment [offset, rowIndex) and this row starts a new one; otherwise a separator comes
         * first. Example: rows 0 to 2 push the buffer past the limit, so row 3 closes {0, 3}.
         */
        public void addRow(int rowIndex, ParameterList params) throws Exception {
            if (this.columns == null) {
                TableRef baseTable =
                        this.query.getTableQuery().getTable();
                this.columns = HiveUtils.getColumns(context, baseTable.getCatalog(), baseTable.getSchema(), baseTable.getName());
                // A later batch's first fragment starts at its own first row.
                this.offset = rowIndex;
            }

            // The limit is checked before appending, so a fragment can exceed MaxSQLLength by one
            // row's text.
            if (this.buffer.length() > settings.maxSqlLength) {
                this.fragments.addLast(new BatchFragment(this.buffer, new Integer[]{offset, rowIndex}));
                this.offset = rowIndex;
                this.buffer = new StringBuilder();
            } else if (this.buffer.length() > 0) {
                if (!newlineSeparated) {
                    if (this.useOr) {
                        this.buffer.append(" OR "); //$NON-NLS-1$
                    } else {
                        this.buffer.append(", "); //$NON-NLS-1$

                    }
                } else
                    this.buffer.append("\n");
            }

            // DELETE rows become parenthesised conditions and INSERT rows become value tuples,
            // built from the same query with this row's parameters.
            if (this.useOr) {
				appendConditionClause(this.query, 
					this.sqlBuilder, params, this.buffer, this.connection.sqlContext.getEncoder());
			} else {
                appendValuesClause(this.query, this.columns,
                        this.sqlBuilder, params, this.buffer, this.settings, this.newlineSeparated, this.connection.sqlContext.getEncoder());
			}
            // endRow is kept one past the newest row so endBatch can close the final range.
            this.endRow = rowIndex + 1;
        }

        /**
         * Turns whatever is left in the buffer into the last fragment [offset, rowIndex) and
         * starts an empty buffer.
         */
        public void endBatch(int rowIndex) {
            this.fragments.addLast(
                    new BatchFragment(
                            this.buffer, new Integer[]{offset, rowIndex}));
            this.buffer = new StringBuilder();
        }

        public boolean hasFragments() {
            return this.fragments.size() > 0;
        }

        /**
         * Removes the oldest fragment, writes it into sqlStatement and returns its range. For SQL
         * it adds the DELETE ... WHERE or INSERT header, and with INSERT ... SELECT syntax it
         * wraps the rows in STACK using the range's row count: range {10, 14} gives STACK (4,
         * ...). For upload, only the body is written.
         */
        public Integer[] flushFragment(
                StringBuilder sqlStatement, boolean forUpload)
                throws Exception {
            BatchFragment fragment = fragments.poll();
            Integer[] range = fragment.range;
            if (!forUpload) {
                if (this.useOr) {
                    appendWhereHeader(this.query,
                            sqlStatement, this.connection);
                } else {
                    // Append the headers (table and fields)
                    appendSelectPrefix(this.query,
                            this.settings, sqlStatement, this.connection);
                }
                if (this.settings.useInsertSelectSyntax) {
                    sqlStatement.append("( SELECT STACK (") //$NON-NLS-1$
                            .append(fragment.range[1].intValue() - fragment.range[0].intValue()).append(", ") //$NON-NLS-1$
                            .append(fragment.sql.toString()).append(")) AS T"); //$NON-NLS-1$
                } else {
                    sqlStatement.append(fragment.sql.toString());
                }

            } else {
                sqlStatement.append(fragment.sql.toString());
            }
            return range;
        }

        public void setOr(boolean or) {
            this.useOr = or;
        }
    }

    /**
     * One chunk of batched row text together with its [start, end) global row range.
     */
    class BatchFragment {
        public StringBuilder sql;
        public Integer[] range;

        public BatchFragment(StringBuilder sql, Integer[] range) {
            this.range = range;
            this.sql = sql;
        }

    }

    /**
     * DescribeTableReader reads columns from "DESC `schema`.`table`" for TableDescriber.
     * getRowCount runs the query and must be called before getRow. A failed query throws its error.
     */
    class DescribeTableReader extends TableDescriber {
        private HiveConnection connection;
        private HiveSettings settings;
        private TypeFactory typeFactory;
        /**
         * Filled by getRowCount and read by getRow, so getRow only works after getRowCount.
         */
        private ColumnDescription result;
        private HiveDataContext owner;

        public DescribeTableReader(HiveConnection connection, HiveSettings settings,
                                           TypeFactory typeFactory,
                                           HiveDataContext owner) {
            this.connection = connection;
            this.settings = settings;
            this.typeFactory = typeFactory;
            this.owner = owner;
        }

        /**
         * Runs the DESC query and reports how many column rows it produced. Errors are wrapped as
         * ProviderException.
         */
        @Override
        protected int getRowCount(TableRef table) throws Exception {
            try {
                this.result = describeTable(table);
            } catch (Exception e) {
                throw new ProviderException("HiveDataContext", CoreUtils.errorMessage(e), e); //$NON-NLS-1$
            }
            return this.result.size();
        }

        @Override
        protected ColumnDescription getRow(TableRef table, int index) {
            return this.result.get(index);
        }

        /**
         * Runs DESC on the table, qualified with the schema when one is given, and turns each row
         * into a ColumnDescription. Column 0 is the name, column 1 the type and column 2 the
         * comment. Rows with an empty name or type are skipped.
         */
        private ColumnDescription describeTable(TableRef table) throws Exception {
            String tblName = table.getName();
            String tblSchema = table.getSchema();

            StringBuilder cmd = new StringBuilder();
            cmd.append("DESC "); //$NON-NLS-1$
            if (!CoreUtils.isEmpty(tblSchema))
                cmd.append('`').append(tblSchema.replace("`", "``")).append('`').append('.');
            cmd.append('`').append(tblName.replace("`", "``")).append('`');

            this.result = ColumnDescription.forTable(tblName);
            ResultCursor cursor = this.owner.executeStatement(
                    this.connection, this.settings, cmd.toString());
            try {
                while (cursor.next()) {
                    String colName = (String) cursor.getValue(0, Types.VARCHAR);
                    String colType = (String) cursor.getValue(1, Types.VARCHAR);
                    String comment = (String) cursor.getValue(2, Types.VARCHAR);

                    // No row after the "# Partition Information" or "# Partitioning" header is
                    // read.
                    if (CoreUtils.equalsIgnoreCase(colName, "# Partition Information") || CoreUtils.equalsIgnoreCase(colName, "# Partitioning")) { //$NON-NLS-1$
                        break;
                    }

                    if ((CoreUtils.isEmpty(colName)) || CoreUtils.isEmpty(colType)) {
                        continue;
                    }

                    ColumnDescription parsed = 
							DescribeTypeParser.parse(
                                    colName, colType, comment, table, this.typeFactory);
                    // A type that DescribeTypeParser cannot resolve is reported as a string
                    // column, with the original type text kept as displayDataType when there is
                    // one.
                    if (parsed.isResolved()) {
                        this.result.add(parsed);
                    } else {
                        // Report the column as a string column
                        int dataType = HiveTypes.toSqlType("string"); //$NON-NLS-1$
                        Hashtable properties = null;
                        String origDataType = parsed.getTypeName();
                        if (!CoreUtils.isEmpty(origDataType)) {
                            properties = new Hashtable();
                            properties.put("displayDataType", origDataType);
                        }

                        TypeDetails typeDetails =
                                this.typeFactory.create(
                                        dataType, null, null, null);
                        this.result.add(
                                ColumnDescription.forColumn(colName,
                                        new Column(
                                                0,
                                                table.getCatalog(), table.getSchema(), tblName,
                                                colName, dataType,
                                                typeDetails.size,
                                                typeDetails.precision,
                                                typeDetails.scale,
                                                false,
                                                true,
                                                false,
                                                true,
                                                false, false,
                                                false,
                                                comment,
                                                null, properties)));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return this.result;
        }
    }
}
