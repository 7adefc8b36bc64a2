package DorneBex;

import XdepsXsparksqlX230X8771.org.apache.thrift.transport.TSocket;

/**
 * The plain TCP transport of the binary mode, with the timeout from the config.
 */
class SocketTransport extends TSocket {

    SocketTransport(String host, int port, TransportConfig config) {
        super(host, port, CoreUtils.toInt(config.get("timeout"), 60000)); //$NON-NLS-1$
    }

    void applySettings(SocketSettings settings) {
        throw new UnsupportedOperationException("applySettings"); //$NON-NLS-1$
    }
}
