package DorneBex;

/**
 * Fills the {0}-style places of a message.
 */
public final class Messages {

    private Messages() {
    }

    public static String format(String message, Object... args) {
        return CoreUtils.format(message, args);
    }
}
