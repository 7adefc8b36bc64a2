/*
 * Declares the calls an engine makes on one data context: transactions, statements and queries,
 * the connection life cycle, metadata, and batches. Every call may throw except getUpdateStatus,
 * getBatchError and getBatchSize.
 */
package DorneBex;

/**
 * A data context, as the engine loads it: one connection to a source, its statements and its
 * batches.
 */
public interface DataContext {

    boolean isTransactional() throws Exception;

    void setAutoCommit(boolean commitMode) throws Exception;

    void rollback() throws Exception;

    void commit() throws Exception;

    void setIsolation(int level) throws Exception;

    void cancel() throws Exception;

    QueryStatement createStatement(QueryRequest req) throws Exception;

    PreparedQuery prepareStatement(QueryStatement stmt) throws Exception;

    ResultCursor executeQuery(QueryStatement stmt, ParameterList params, int maxRowCount) throws Exception;

    void connect() throws Exception;

    void open() throws Exception;

    void close() throws Exception;

    DataMetaData getMetaData() throws Exception;

    void closeStatement(QueryStatement stmt) throws Exception;

    void addBatch(QueryStatement stmt, SqlQuery query) throws Exception;

    void addBatchWithParams(QueryStatement stmt, SqlQuery query, ParameterList params) throws Exception;

    void clearBatch() throws Exception;

    int[] executeBatch() throws Exception;

    /**
     * Takes a 0-based batch row offset, as does getBatchError. Example reads errors for offsets 0
     * to one less than the length of executeBatch's result.
     */
    int getUpdateStatus(int batchOffset);

    Exception getBatchError(int batchOffset);

    int getBatchSize();
}
