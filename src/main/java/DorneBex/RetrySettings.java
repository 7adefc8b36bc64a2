package DorneBex;

/**
 * How often and how far apart a request the server asks to retry is sent again: MaxRetries
 * (default 3) and RetryInterval in milliseconds (default 1000).
 */
final class RetrySettings {

    private RetrySettings() {
    }

    static int getRetryInterval(ConnectionContext context) {
        return CoreUtils.toInt(context.getProperty("RetryInterval"), 1000); //$NON-NLS-1$
    }

    static int getMaxRetries(ConnectionContext context) {
        return CoreUtils.toInt(context.getProperty("MaxRetries"), 3); //$NON-NLS-1$
    }
}
