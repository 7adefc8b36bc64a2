package DorneBex;

/**
 * How often and how far apart a request the server asks to retry is sent again.
 */
final class RetrySettings {

    private RetrySettings() {
    }

    static int getRetryInterval(ConnectionContext context) {
        throw new UnsupportedOperationException("getRetryInterval"); //$NON-NLS-1$
    }

    static int getMaxRetries(ConnectionContext context) {
        throw new UnsupportedOperationException("getMaxRetries"); //$NON-NLS-1$
    }
}
