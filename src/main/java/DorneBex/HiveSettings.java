package DorneBex;

/**
 * The connection properties as HiveDataContext.loadSettings reads them, with their defaults
 * applied.
 */
class HiveSettings {
    String transportMode;
    String server;
    int port;
    String httpPath;
    String user;
    String password;
    String database;
    String userConnection;
    int pageSize;
    int resultQueueSize;
    boolean useSsl;
    boolean queryPassthrough;
    boolean useInsertSelectSyntax;
    String failoverHosts;
    String authScheme;
    // The 0-based Thrift protocol value; 0 means "detect it".
    int protocolVersion;
    String logFile;
    ContextLogger logger;
    String describeCommand;
    boolean detectView;
    boolean enablePrimaryKeys;
    int maxSqlLength;
    // Milliseconds; zero or less is no limit.
    int asyncQueryTimeout;
    boolean supportNativeDataType;

    boolean useSsh;
    String sshAuthMode;
    String sshUser;
    String sshPassword;
    String sshServer;
    String sshPort;
    String sshServerFingerPrint;
    String sshClientCert;
    String sshClientCertType;
    String sshClientCertSubject;
    String sshClientCertPassword;
}
