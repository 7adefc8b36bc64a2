package DorneBex;

/**
 * The error the data context reports to the engine: a message and the part of the provider
 * (its source) that raised it.
 */
public class ProviderException extends Exception {

    private final String errorSource;

    public ProviderException(String source, String message) {
        super(message);
        this.errorSource = source;
    }

    public ProviderException(String source, String message, Throwable cause) {
        super(message, cause);
        this.errorSource = source;
    }

    public String getErrorSource() {
        return this.errorSource;
    }
}
