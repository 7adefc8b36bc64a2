/*
 * Opens the binary mode's Thrift socket with SSL: a plain TCP socket is connected first through
 * the inherited connect, then the HiveSslFactory given at construction layers SSL over it.
 */
package DorneBex;

import java.net.Socket;

import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TSocket;

/**
 * The binary mode's socket with SSL, made by the HiveSslFactory.
 */
class SslSocketTransport extends SocketTransport {

    private final HiveSslFactory factory;
    private final ContextLogger logger;

    SslSocketTransport(String host, int port, TransportConfig config, ContextLogger logger, HiveSslFactory factory) {
        super(host, port, config);
        this.factory = factory;
        this.logger = logger;
    }

    @Override
    protected TSocket createSocket(String host, int port) throws Exception {
        Socket plain = connect(host, port);
        if (this.logger != null) {
            // Logged before the handshake runs in createSocket, so a handshake that fails still
            // leaves this line in the log.
            this.logger.log(3, LogCategory.GENERAL.withSource("SslSocketTransport"), "SSL handshake with " + host + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return new TSocket(this.factory.createSocket(plain, host, port));
    }
}
