package DorneBex;

/**
 * A data context the engine can ask to recover its connection after an error.
 */
public interface RecoverableContext {

    // True when the connection works again, so the engine may run the failed command once more.
    boolean recoverConnection(Exception error);

    void reportError(Exception error);
}
