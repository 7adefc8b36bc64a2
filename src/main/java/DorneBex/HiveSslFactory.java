package DorneBex;

/**
 * Makes the SSL sockets of UseSSL, with the client certificate the context names.
 */
class HiveSslFactory {

    HiveSslFactory(String server, int port) {
        throw new UnsupportedOperationException("HiveSslFactory"); //$NON-NLS-1$
    }

    void configure(ConnectionContext context) {
        throw new UnsupportedOperationException("configure"); //$NON-NLS-1$
    }
}
