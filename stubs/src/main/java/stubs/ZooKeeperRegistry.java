// Starts the real ZooKeeper server (3.6.3, from Spark's dependencies) in this JVM, and registers Thrift servers in it as Hive's service discovery does.
package stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A ZooKeeper server on 127.0.0.1 whose nodes /namespace/name name the Thrift servers: either in
 * the name (serverUri=host:port;version=...;sequence=...) or in the data
 * (hive.server2.thrift.bind.host=...;hive.server2.thrift.port=...).
 */
public final class ZooKeeperRegistry {

    private final ServerCnxnFactory factory;
    private final String connectString;

    private ZooKeeperRegistry(ServerCnxnFactory factory, int port) {
        this.factory = factory;
        this.connectString = "127.0.0.1:" + port;
    }

    public static ZooKeeperRegistry start(File dir, int port) throws Exception {
        dir.mkdirs();
        ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 60);
        factory.startup(server);
        return new ZooKeeperRegistry(factory, port);
    }

    // Creates /namespace when missing, then /namespace/name holding data.
    public void register(String namespace, String name, String data) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper client = new ZooKeeper(this.connectString, 10000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        try {
            connected.await(10, TimeUnit.SECONDS);
            if (client.exists("/" + namespace, false) == null) {
                client.create("/" + namespace, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            client.create("/" + namespace + "/" + name, data.getBytes(StandardCharsets.UTF_8),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } finally {
            client.close();
        }
    }

    public void stop() {
        this.factory.shutdown();
    }
}
