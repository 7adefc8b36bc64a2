package DorneBex;

import java.net.InetSocketAddress;
import java.net.Socket;

import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TSocket;
import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TTransport;
import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TTransportException;

/**
 * The plain TCP transport of the binary mode, with the timeout from the config. The host may be
 * a comma list (failover hosts, or the servers ZooKeeper named), with the config's "port" the
 * list of their ports: open() connects to the first that answers, in order.
 */
class SocketTransport extends TTransport {

    private final String[] hosts;
    private final String[] ports;
    private final int port;
    protected final int timeout;
    private TSocket socket;

    SocketTransport(String host, int port, TransportConfig config) {
        this.hosts = CoreUtils.split(host, true, ","); //$NON-NLS-1$
        this.ports = CoreUtils.split(CoreUtils.ifEmpty(config.get("port"), String.valueOf(port)), true, ","); //$NON-NLS-1$ //$NON-NLS-2$
        this.port = port;
        this.timeout = CoreUtils.toInt(config.get("timeout"), 60000); //$NON-NLS-1$
    }

    // The connected socket to one host; SSL and tunnels make theirs.
    protected TSocket createSocket(String host, int port) throws Exception {
        return new TSocket(connect(host, port));
    }

    // A plain TCP connection with the config's timeout, for connecting and for reading.
    protected Socket connect(String host, int port) throws java.io.IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), this.timeout);
        socket.setSoTimeout(this.timeout);
        return socket;
    }

    @Override
    public void open() throws TTransportException {
        StringBuilder errors = new StringBuilder();
        for (int i = 0; i < this.hosts.length; i++) {
            int hostPort = i < this.ports.length ? CoreUtils.toInt(this.ports[i], this.port) : this.port;
            try {
                this.socket = createSocket(this.hosts[i], hostPort);
                return;
            } catch (Exception e) {
                errors.append(errors.length() > 0 ? "; " : "").append(this.hosts[i]).append(':').append(hostPort) //$NON-NLS-1$ //$NON-NLS-2$
                        .append(' ').append(CoreUtils.errorMessage(e));
            }
        }
        throw new TTransportException(TTransportException.NOT_OPEN,
                new ProviderException("Transport", "No server could be reached: " + errors)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public boolean isOpen() {
        return this.socket != null && this.socket.isOpen();
    }

    @Override
    public void close() {
        if (this.socket != null) {
            this.socket.close();
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {
        return this.socket.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {
        this.socket.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {
        this.socket.flush();
    }

    // SocketSettings names no socket option yet, so a context that carries it has none to apply.
    void applySettings(SocketSettings settings) {
    }
}
