package DorneBex;

/**
 * The binary mode's socket through an SSH tunnel to the Thrift server.
 */
class SshTunnelTransport extends SocketTransport {

    SshTunnelTransport(String host, int port, TransportConfig config, ContextLogger logger) {
        super(host, port, config);
        throw new UnsupportedOperationException("SshTunnelTransport"); //$NON-NLS-1$
    }
}
