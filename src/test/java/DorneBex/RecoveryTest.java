package DorneBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import XdepsXsparksqlX230X8771.org.apache.hive.service.rpc.thrift.TCloseSessionReq;
import stubs.SparkThriftServer;
import stubs.ZooKeeperRegistry;

public class RecoveryTest {

    private static ZooKeeperRegistry zooKeeper;
    private static int zooKeeperPort;

    @BeforeClass
    public static void startServers() throws Exception {
        ConnectionTest.startServer();
        zooKeeperPort = SparkThriftServer.freePort();
        zooKeeper = ZooKeeperRegistry.start(new File(SparkThriftServer.baseDir(), "zookeeper"), zooKeeperPort);
        // The address is in the node name; the data is empty.
        zooKeeper.register("byname", "serverUri=127.0.0.1:" + ConnectionTest.port + ";version=3.5.1;sequence=0000000000", "");
        // The node name has no address, so discovery must read host and port from the data.
        zooKeeper.register("bydata", "server-1",
                "hive.server2.thrift.bind.host=127.0.0.1;hive.server2.thrift.port=" + ConnectionTest.port);
    }

    @AfterClass
    public static void stopZooKeeper() {
        zooKeeper.stop();
    }

    @Test
    public void discoveryFindsTheServer() throws Exception {
        for (String namespace : new String[]{"byname", "bydata"}) {
            // port names ZooKeeper, not the Thrift server. The server is reached only by
            // discovery, which then leaves the server's real port in the context's properties.
            HiveDataContext data = ConnectionTest.open("port=" + zooKeeperPort, "UseZooKeeperDiscovery=true",
                    "ZooKeeperNamespace=" + namespace);
            try {
                assertEquals(Arrays.asList("1"), QueryTest.run(data, "SELECT 1"));
                assertEquals("true", data.context.getProperty("HasDiscoveryFromZooKeeper"));
                assertEquals(String.valueOf(ConnectionTest.port), data.context.getProperty("port"));
            } finally {
                data.close();
            }
        }
    }

    @Test
    public void failoverHostAnswers() throws Exception {
        // Nothing listens on the free primary port, so the SELECT succeeds only through the
        // failover host.
        ConnectionTest.selectOne("port=" + SparkThriftServer.freePort(), "FailoverHosts=127.0.0.1:" + ConnectionTest.port);
    }

    @Test
    public void lostSessionIsRecovered() throws Exception {
        HiveDataContext data = ConnectionTest.open();
        try {
            // The session ends behind the connection's back.
            data.connection.client.CloseSession(new TCloseSessionReq(data.connection.sessionHandle));
            try {
                QueryTest.run(data, "SELECT 1");
                fail("the closed session should fail the query");
            } catch (ProviderException e) {
                // The closed-session error counts as recoverable and the next query succeeds,
                // while a plain syntax error does not count as recoverable.
                assertTrue(data.recoverConnection(e));
            }
            assertEquals(Arrays.asList("1"), QueryTest.run(data, "SELECT 1"));
            assertFalse(data.recoverConnection(new ProviderException("HiveDataContext", "syntax error")));
        } finally {
            data.close();
        }
    }

    @Test
    public void unreachableServersFail() throws Exception {
        // The ports are only picked as free, so neither ZooKeeper nor the failover host answers.
        ConnectionTest.expect("Timeout: Failed to connect ZooKeeper", "port=" + SparkThriftServer.freePort(),
                "UseZooKeeperDiscovery=true", "ZooKeeperNamespace=byname", "ZooKeeperTimeout=1");
        ConnectionTest.expect(null, "port=" + SparkThriftServer.freePort(), "FailoverHosts=127.0.0.1:" + SparkThriftServer.freePort());
    }
}
