package DorneBex;

import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TCLIService;
import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TSessionHandle;
import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TTransport;

/**
 * One connection to a Hive or Spark Thrift server: its transport, client and session, and what
 * detectServerType learnt of the server. HiveDataContext reads and writes the fields directly.
 */
class HiveConnection {

    TTransport transport;
    TCLIService.Client client;
    TSessionHandle sessionHandle;
    // The 0-based Thrift protocol value the session was opened with.
    int protocolVersion;
    // 1 for Spark, 0 for Hive.
    int serverType;
    String serverVersion;
    SqlContext sqlContext;

    final String userConnection;
    final String logFile;
    // The transports take their timeout from the context's Timeout property, the same value.
    final int connectTimeout;

    // Serializes the calls on the shared Thrift client.
    private final Object lock = new Object();

    HiveConnection(String userConnection, String logFile, int connectTimeout) {
        this.userConnection = userConnection;
        this.logFile = logFile;
        this.connectTimeout = connectTimeout;
    }

    void setContext(ConnectionContext context) {
        this.sqlContext = new HiveSqlContext(this, context);
    }

    Object getLock() {
        return this.lock;
    }

    boolean hasTransport() {
        return this.transport != null;
    }
}
