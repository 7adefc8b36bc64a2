// Starts the real Spark Thrift Server 3.5.1 (with Delta 3.1.0) in this JVM; it stands in for nothing.
package stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;

/**
 * Launches a local Spark Thrift Server bound to 127.0.0.1. The hive.server2.* settings (port,
 * transport mode, SSL, authentication) come from system properties when run from the command line,
 * or from the map handed to start() by the tests.
 */
public final class SparkThriftServer {

    private static SparkSession session;
    private static int port;
    private static File base;

    private SparkThriftServer() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("hive.server2.")) {
                settings.put(key, System.getProperty(key));
            }
        }
        settings.putIfAbsent("hive.server2.thrift.port", "10000");
        String dir = System.getProperty("stubs.dir", "target/spark");
        // SSL without a key store of its own uses this run's certificate.
        if ("true".equalsIgnoreCase(settings.get("hive.server2.use.SSL")) && !settings.containsKey("hive.server2.keystore.path")) {
            File[] stores = Certificates.create(new File(dir, "certs"));
            settings.put("hive.server2.keystore.path", stores[0].getAbsolutePath());
            settings.put("hive.server2.keystore.password", Certificates.PASSWORD);
            System.out.println("SSL certificate trusted by " + stores[1].getAbsolutePath() + " (password " + Certificates.PASSWORD + ")");
        }
        // With stubs.kdc.port, a KDC runs beside it and the server takes Kerberos logins as
        // hive/localhost. Hadoop security is read once per JVM, before the Spark session is built.
        String kdcPort = System.getProperty("stubs.kdc.port");
        if (kdcPort != null) {
            File kerberos = new File(dir, "kerberos").getAbsoluteFile();
            Kdc.start(kerberos, Integer.parseInt(kdcPort));
            System.setProperty("java.security.krb5.conf", Kdc.krb5Conf(kerberos).getPath());
            System.setProperty("spark.hadoop.hadoop.security.authentication", "kerberos");
            settings.put("hive.server2.authentication", "KERBEROS");
            settings.put("hive.server2.authentication.kerberos.principal", Kdc.SERVICE);
            settings.put("hive.server2.authentication.kerberos.keytab", Kdc.keytab(kerberos).getPath());
            System.out.println("KDC listening on localhost:" + kdcPort + ", configuration " + Kdc.krb5Conf(kerberos)
                    + ", ticket cache of " + Kdc.CLIENT + " " + Kdc.ticketCache(kerberos));
        }
        int listening = start(dir, settings);
        System.out.println("Spark Thrift Server listening on 127.0.0.1:" + listening);
        // With stubs.zookeeper.port, a ZooKeeper server runs beside it with the server registered
        // under the namespace hiveserver2.
        String zooKeeperPort = System.getProperty("stubs.zookeeper.port");
        if (zooKeeperPort != null) {
            ZooKeeperRegistry registry = ZooKeeperRegistry.start(new File(base, "zookeeper"), Integer.parseInt(zooKeeperPort));
            registry.register("hiveserver2", "serverUri=127.0.0.1:" + listening + ";version=3.5.1;sequence=0000000000", "");
            System.out.println("ZooKeeper listening on 127.0.0.1:" + zooKeeperPort + ", the server registered under /hiveserver2");
        }
        // With stubs.dbfs.port, the DBFS stand-in runs beside it.
        String dbfsPort = System.getProperty("stubs.dbfs.port");
        if (dbfsPort != null) {
            File[] stores = Certificates.create(new File(base, "certs"));
            DbfsServer.start(dbfsRoot(), Integer.parseInt(dbfsPort), stores[0]);
            System.out.println("DBFS stand-in listening on https://127.0.0.1:" + dbfsPort + ", certificate trusted by "
                    + stores[1].getAbsolutePath() + " (password " + Certificates.PASSWORD + ")");
        }
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM on a free port, in a fresh folder under target/, and returns
     * the port. Later calls return the same port.
     */
    public static synchronized int start(Map<String, String> settings) throws Exception {
        if (session == null) {
            Map<String, String> all = new HashMap<String, String>(settings);
            all.put("hive.server2.thrift.port", String.valueOf(freePort()));
            start("target/spark-test-" + System.currentTimeMillis(), all);
        }
        return port;
    }

    /**
     * Starts one more Thrift service on the tests' Spark session, on a free port, with these
     * hive.server2.* settings over the first one's (another transport mode, SSL, authentication),
     * and returns its port.
     */
    public static synchronized int startMode(Map<String, String> settings) throws Exception {
        start(new HashMap<String, String>());
        int modePort = freePort();
        Map<String, String> hive = new HashMap<String, String>(settings);
        hive.put("hive.server2.thrift.port", String.valueOf(modePort));
        hive.put("hive.server2.thrift.http.port", String.valueOf(modePort));
        Map<String, String> previous = new HashMap<String, String>();
        for (Map.Entry<String, String> e : hive.entrySet()) {
            previous.put(e.getKey(), System.setProperty(e.getKey(), e.getValue()));
        }
        try {
            // On a thread of its own: Hive keeps a thread's session state, and the first
            // service's would be taken again.
            Throwable[] failure = new Throwable[1];
            Thread starter = new Thread(() -> {
                try {
                    HiveThriftServer2.startWithContext(session.sqlContext());
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            starter.start();
            starter.join();
            if (failure[0] != null) {
                throw new IllegalStateException(failure[0]);
            }
            waitForPort(modePort);
        } finally {
            // Later services see the first service's settings again.
            for (Map.Entry<String, String> e : previous.entrySet()) {
                if (e.getValue() == null) {
                    System.clearProperty(e.getKey());
                } else {
                    System.setProperty(e.getKey(), e.getValue());
                }
            }
        }
        return modePort;
    }

    // The folder of the server's files: its warehouse, metastore, certificates and DBFS files.
    public static File baseDir() {
        return base;
    }

    // The DBFS stand-in's folder, whose dbfs: paths LOAD DATA reads through DbfsFileSystem.
    public static File dbfsRoot() {
        return new File(base, "dbfs");
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static int start(String dir, Map<String, String> settings) throws Exception {
        base = new File(dir).getAbsoluteFile();
        base.mkdirs();
        System.setProperty("stubs.dbfs.root", dbfsRoot().getPath());

        Map<String, String> hive = new HashMap<String, String>(settings);
        hive.put("hive.server2.thrift.bind.host", "127.0.0.1");
        hive.put("hive.server2.thrift.http.bind.host", "127.0.0.1");
        if (hive.containsKey("hive.server2.thrift.port")) {
            hive.putIfAbsent("hive.server2.thrift.http.port", hive.get("hive.server2.thrift.port"));
        }
        // HiveConf reads system properties over its defaults, so the server sees these settings.
        for (Map.Entry<String, String> e : hive.entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }

        SparkSession.Builder builder = SparkSession.builder()
                .master("local[1]")
                .appName("SparkThriftServer")
                .config("spark.ui.enabled", "false")
                .config("spark.sql.warehouse.dir", new File(base, "warehouse").toURI().toString())
                .config("spark.hadoop.javax.jdo.option.ConnectionURL",
                        "jdbc:derby:;databaseName=" + new File(base, "metastore_db").getPath() + ";create=true")
                .config("spark.hadoop.datanucleus.schema.autoCreateAll", "true")
                .config("spark.hadoop.hive.metastore.schema.verification", "false")
                .config("spark.hadoop.fs.file.impl", DbfsFileSystem.class.getName())
                .config("spark.hadoop.fs.dbfs.impl", DbfsFileSystem.class.getName())
                .config("spark.sql.extensions", "io.delta.sql.DeltaSparkSessionExtension")
                .config("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog");
        session = builder.enableHiveSupport().getOrCreate();
        HiveThriftServer2.startWithContext(session.sqlContext());

        boolean http = "http".equalsIgnoreCase(hive.get("hive.server2.transport.mode"));
        port = Integer.parseInt(hive.get(http ? "hive.server2.thrift.http.port" : "hive.server2.thrift.port"));
        waitForPort(port);
        return port;
    }

    // The Thrift service starts listening on a thread of its own, shortly after startWithContext returns.
    private static void waitForPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
