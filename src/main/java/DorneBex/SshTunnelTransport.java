package DorneBex;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TSocket;

/**
 * The binary mode's socket through an SSH tunnel to the Thrift server: it logs in to
 * SSHServer:SSHPort as SSHUser, by SSHPassword or, with SSHAuthMode=Public_Key, by the key in
 * SSHClientCert (opened with SSHClientCertPassword), forwards a local port to the Thrift server
 * and talks through it, with SSL inside when UseSSL. With SSHServerFingerPrint set, a server whose
 * key has another fingerprint is refused before logging in.
 */
class SshTunnelTransport extends SocketTransport {

    private final TransportConfig config;
    private final ContextLogger logger;
    private Session session;

    SshTunnelTransport(String host, int port, TransportConfig config, ContextLogger logger) {
        super(host, port, config);
        this.config = config;
        this.logger = logger;
    }

    @Override
    protected TSocket createSocket(String host, int port) throws Exception {
        JSch jsch = new JSch();
        String fingerPrint = this.config.get("SSHServerFingerPrint"); //$NON-NLS-1$
        jsch.setHostKeyRepository(new FingerPrintRepository(jsch, fingerPrint));
        if (CoreUtils.equalsIgnoreCase(this.config.get("SSHAuthMode"), "Public_Key")) { //$NON-NLS-1$ //$NON-NLS-2$
            jsch.addIdentity(this.config.get("SSHClientCert"), this.config.get("SSHClientCertPassword")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Session tunnel = jsch.getSession(this.config.get("SSHUser"), this.config.get("SSHServer"), //$NON-NLS-1$ //$NON-NLS-2$
                CoreUtils.toInt(this.config.get("SSHPort"), 22)); //$NON-NLS-1$
        if (!CoreUtils.isEmpty(this.config.get("SSHPassword"))) { //$NON-NLS-1$
            tunnel.setPassword(this.config.get("SSHPassword")); //$NON-NLS-1$
        }
        tunnel.setConfig("StrictHostKeyChecking", CoreUtils.isEmpty(fingerPrint) ? "no" : "yes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        try {
            tunnel.connect(this.timeout);
        } catch (JSchException e) {
            throw new ProviderException("SshTunnelTransport", "The SSH tunnel could not be opened: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        int localPort = tunnel.setPortForwardingL("127.0.0.1", 0, host, port); //$NON-NLS-1$
        if (this.logger != null) {
            this.logger.log(3, LogCategory.GENERAL.withSource("SshTunnelTransport"), //$NON-NLS-1$
                    "Tunnel 127.0.0.1:" + localPort + " -> " + host + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        this.session = tunnel;
        Socket plain = connect("127.0.0.1", localPort); //$NON-NLS-1$
        if (!CoreUtils.toBoolean(this.config.get("UseSSL"), false)) { //$NON-NLS-1$
            return new TSocket(plain);
        }
        Map<String, String> ssl = new HashMap<String, String>();
        for (String name : new String[]{"SSLClientCert", "SSLClientCertType", "SSLClientCertPassword", "SSLClientCertSubject"}) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            if (this.config.get(name) != null) {
                ssl.put(name, this.config.get(name));
            }
        }
        HiveSslFactory factory = new HiveSslFactory(host, port);
        factory.configure(new ConnectionContext(ssl, null, this.logger));
        return new TSocket(factory.createSocket(plain, host, port));
    }

    @Override
    public void close() {
        super.close();
        if (this.session != null) {
            this.session.disconnect();
            this.session = null;
        }
    }

    /**
     * Accepts the server's key when no fingerprint is set, or when its fingerprint (in the form
     * JSch prints, such as SHA256:...) equals the one set, ignoring case.
     */
    private static class FingerPrintRepository implements HostKeyRepository {
        private final JSch jsch;
        private final String fingerPrint;

        FingerPrintRepository(JSch jsch, String fingerPrint) {
            this.jsch = jsch;
            this.fingerPrint = fingerPrint;
        }

        @Override
        public int check(String host, byte[] key) {
            if (CoreUtils.isEmpty(this.fingerPrint)) {
                return OK;
            }
            try {
                return this.fingerPrint.equalsIgnoreCase(new HostKey(host, key).getFingerPrint(this.jsch)) ? OK : CHANGED;
            } catch (JSchException e) {
                return CHANGED;
            }
        }

        @Override
        public void add(HostKey hostkey, UserInfo ui) {
        }

        @Override
        public void remove(String host, String type) {
        }

        @Override
        public void remove(String host, String type, byte[] key) {
        }

        @Override
        public String getKnownHostsRepositoryID() {
            return "SSHServerFingerPrint"; //$NON-NLS-1$
        }

        @Override
        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        @Override
        public HostKey[] getHostKey(String host, String type) {
            return new HostKey[0];
        }
    }
}
