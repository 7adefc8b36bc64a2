package DorneBex;

/**
 * Makes the engine's errors from a message with {0}-style places.
 */
public final class ErrorFactory {

    private ErrorFactory() {
    }

    public static ProviderException create(String source, String message, Object[] args) {
        return new ProviderException(source, CoreUtils.format(message, args));
    }
}
