package DorneBex;

/**
 * The binary mode's socket with SSL, made by the HiveSslFactory.
 */
class SslSocketTransport extends SocketTransport {

    SslSocketTransport(String host, int port, TransportConfig config, ContextLogger logger, HiveSslFactory factory) {
        super(host, port, config);
        throw new UnsupportedOperationException("SslSocketTransport"); //$NON-NLS-1$
    }
}
