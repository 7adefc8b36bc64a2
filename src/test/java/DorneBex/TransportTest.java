/*
 * Checks that a HiveDataContext can run a SELECT over other transports: an extra Thrift server in
 * HTTP mode, one with SSL and NOSASL, and an SSH tunnel through an in-process Apache SSHD server.
 * startServer() makes this run's key and trust stores and installs the trust store as the JVM
 * default, so the SSL client accepts the server's self-signed certificate. The SSH test also
 * checks that a wrong password and a wrong host fingerprint are refused.
 */
package DorneBex;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Certificates;
import stubs.SparkThriftServer;

public class TransportTest {

    private static File[] stores;

    @BeforeClass
    public static void startServer() throws Exception {
        ConnectionTest.startServer();
        stores = Certificates.create(new File(SparkThriftServer.baseDir(), "certs"));
        // stores[0] is the key store the SSL server uses; stores[1] is the trust store.
        Certificates.trust(stores[1]);
    }

    @Test
    public void http() throws Exception {
        Map<String, String> mode = new HashMap<String, String>();
        mode.put("hive.server2.transport.mode", "http");
        mode.put("hive.server2.thrift.http.path", "cliservice");
        // startMode starts a further server with these settings and returns its port.
        int port = SparkThriftServer.startMode(mode);
        // HTTPPath is the server's thrift.http.path with a leading slash.
        ConnectionTest.selectOne("port=" + port, "TransportMode=HTTP", "HTTPPath=/cliservice");
    }

    @Test
    public void sslWithoutSasl() throws Exception {
        Map<String, String> mode = new HashMap<String, String>();
        mode.put("hive.server2.use.SSL", "true");
        mode.put("hive.server2.keystore.path", stores[0].getPath());
        mode.put("hive.server2.keystore.password", Certificates.PASSWORD);
        mode.put("hive.server2.authentication", "NOSASL");
        int port = SparkThriftServer.startMode(mode);
        ConnectionTest.selectOne("port=" + port, "UseSSL=true", "AuthScheme=NOSASL");
    }

    @Test
    public void sshTunnel() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS pick; getPort() reads the chosen port after start().
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(SparkThriftServer.baseDir(), "ssh-host-key").toPath()));
        // Only user "tunnel" with password "secret" is accepted.
        sshd.setPasswordAuthenticator((user, password, session) -> "tunnel".equals(user) && "secret".equals(password));
        // The tunnel relies on port forwarding, which SSHD refuses unless a forwarding filter
        // allows it.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        try {
            String ssh = "SSHPort=" + sshd.getPort();
            // The target port is the main Thrift server, reached through the tunnel.
            ConnectionTest.selectOne("port=" + ConnectionTest.port, "UseSSH=true", "SSHServer=127.0.0.1", ssh, "SSHUser=tunnel", "SSHPassword=secret");
            refused(sshd.getPort(), "SSHPassword=wrong");
            // The password is right, but the fingerprint does not match the generated host key, so
            // the tunnel must still fail.
            refused(sshd.getPort(), "SSHPassword=secret", "SSHServerFingerPrint=SHA256:0000");
        } finally {
            sshd.stop();
        }
    }

    private static void refused(int sshPort, String... properties) throws Exception {
        // Arrays.copyOf pads four null slots after the caller's properties; the fixed SSH settings
        // fill them.
        String[] all = Arrays.copyOf(properties, properties.length + 4);
        all[properties.length] = "UseSSH=true";
        all[properties.length + 1] = "SSHServer=127.0.0.1";
        all[properties.length + 2] = "SSHUser=tunnel";
        all[properties.length + 3] = "SSHPort=" + sshPort;
        try {
            // Only a ProviderException counts; any other exception propagates and fails the test.
            ConnectionTest.open(all);
            fail("the tunnel should be refused");
        } catch (ProviderException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The SSH tunnel could not be opened"));
        }
    }
}
