package DorneBex;

/**
 * The engine's logger for one connection. Severity 0 is an error, higher numbers are ever more
 * detailed messages.
 */
public interface ContextLogger {

    void log(int severity, LogCategory category, String message);

    // The arguments fill the {0}-style places of the format.
    default void log(int severity, LogCategory category, String format, String[] args) {
        log(severity, category, CoreUtils.format(format, args));
    }
}
