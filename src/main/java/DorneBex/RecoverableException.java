package DorneBex;

/**
 * An error after which the connection can be recovered (recoverConnection) or the request sent
 * again, after getRetryAfter milliseconds when the server said how long to wait.
 */
public class RecoverableException extends ProviderException {

    private int retryAfter;

    public RecoverableException(String message) {
        super("HiveDataContext", message); //$NON-NLS-1$
    }

    public RecoverableException(String source, String message, int retryAfter) {
        super(source, message);
        this.retryAfter = retryAfter;
    }

    // 0 when the server named no wait.
    public int getRetryAfter() {
        return this.retryAfter;
    }
}
