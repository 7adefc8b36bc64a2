/*
 * Carries slf4j logging from the shaded libraries into a ContextLogger. Every trace, debug, info,
 * warn and error overload maps to a fixed severity and goes through one of the private write
 * methods. Those methods drop the message unless a logger is set and the severity is within the
 * level. Formatting is done only after that check. The logger, level and connection id are set
 * separately by their setters and are volatile, so a thread that logs sees the latest values.
 * Until setLogger gets a non-null logger, or while the level is still 0, nothing is written.
 */
package XdepsXsparksqlX230X8771.org.slf4j.impl;

import DorneBex.ContextLogger;
import DorneBex.LogCategory;
import XdepsXsparksqlX230X8771.org.slf4j.helpers.FormattingTuple;
import XdepsXsparksqlX230X8771.org.slf4j.helpers.MarkerIgnoringBase;
import XdepsXsparksqlX230X8771.org.slf4j.helpers.MessageFormatter;

/**
 * Passes what Thrift, ZooKeeper and the connector log through slf4j to the context logger. An
 * error has severity 1, a warning 2, info 3, debug 4 and trace 5; a message goes out when its
 * severity is at most the level (the Verbosity property).
 */
public class MyLogger extends MarkerIgnoringBase {

    /**
     * Lower means more severe, and level n lets through severities 1 to n: at level 3, error, warn
     * and info pass, while debug (4) and trace (5) are dropped.
     */
    private static final int ERROR = 1;
    private static final int WARN = 2;
    private static final int INFO = 3;
    private static final int DEBUG = 4;
    private static final int TRACE = 5;

    private volatile ContextLogger logger;
    /**
     * Starts at 0, which lets no severity through because the smallest is 1. Any level of 5 or
     * more lets every severity through.
     */
    private volatile int level;
    private volatile String userConnectionId;

    public void setLogger(ContextLogger logger) {
        this.logger = logger;
    }

    public void setLoggerLevel(int level) {
        this.level = level;
    }

    public void setUserConnectionId(String userConnectionId) {
        this.userConnectionId = userConnectionId;
    }

    /**
     * Backs the is*Enabled answers and guards formatting, so a disabled call never builds its
     * message.
     */
    private boolean enabled(int severity) {
        return this.logger != null && severity <= this.level;
    }

    private void write(int severity, FormattingTuple tuple) {
        // The field is read once into a local, so the null check and the log call use the same
        // logger even if setLogger runs meanwhile. The level is checked again because it may have
        // changed since the caller's check.
        ContextLogger target = this.logger;
        if (target != null && severity <= this.level) {
            String message = tuple.getMessage();
            // The throwable is added through its toString, so its class and message are kept but
            // not its stack trace.
            if (tuple.getThrowable() != null) {
                message += " " + tuple.getThrowable(); //$NON-NLS-1$
            }
            // The connection id may be null if setUserConnectionId was never called.
            target.log(severity, LogCategory.GENERAL.withSource("slf4j").withConnection(this.userConnectionId), message); //$NON-NLS-1$
        }
    }

    /**
     * MessageFormatter fills the {} placeholders with the arguments in order. The result can also
     * carry a throwable, which the tuple overload appends.
     */
    private void write(int severity, String format, Object... args) {
        if (enabled(severity)) {
            write(severity, MessageFormatter.arrayFormat(format, args));
        }
    }

    /**
     * The message is used as given, with no placeholder substitution.
     */
    private void write(int severity, String msg, Throwable t) {
        if (enabled(severity)) {
            write(severity, new FormattingTuple(msg, null, t));
        }
    }

    @Override public boolean isTraceEnabled() { return enabled(TRACE); }
    /**
     * The cast picks the Throwable overload. A bare null would fit both it and the Object...
     * overload, so the call would be ambiguous.
     */
    @Override public void trace(String msg) { write(TRACE, msg, (Throwable) null); }
    @Override public void trace(String format, Object arg) { write(TRACE, format, arg); }
    @Override public void trace(String format, Object arg1, Object arg2) { write(TRACE, format, arg1, arg2); }
    @Override public void trace(String format, Object... arguments) { write(TRACE, format, arguments); }
    @Override public void trace(String msg, Throwable t) { write(TRACE, msg, t); }

    @Override public boolean isDebugEnabled() { return enabled(DEBUG); }
    @Override public void debug(String msg) { write(DEBUG, msg, (Throwable) null); }
    @Override public void debug(String format, Object arg) { write(DEBUG, format, arg); }
    @Override public void debug(String format, Object arg1, Object arg2) { write(DEBUG, format, arg1, arg2); }
    @Override public void debug(String format, Object... arguments) { write(DEBUG, format, arguments); }
    @Override public void debug(String msg, Throwable t) { write(DEBUG, msg, t); }

    @Override public boolean isInfoEnabled() { return enabled(INFO); }
    @Override public void info(String msg) { write(INFO, msg, (Throwable) null); }
    @Override public void info(String format, Object arg) { write(INFO, format, arg); }
    @Override public void info(String format, Object arg1, Object arg2) { write(INFO, format, arg1, arg2); }
    @Override public void info(String format, Object... arguments) { write(INFO, format, arguments); }
    @Override public void info(String msg, Throwable t) { write(INFO, msg, t); }

    @Override public boolean isWarnEnabled() { return enabled(WARN); }
    @Override public void warn(String msg) { write(WARN, msg, (Throwable) null); }
    @Override public void warn(String format, Object arg) { write(WARN, format, arg); }
    @Override public void warn(String format, Object arg1, Object arg2) { write(WARN, format, arg1, arg2); }
    @Override public void warn(String format, Object... arguments) { write(WARN, format, arguments); }
    @Override public void warn(String msg, Throwable t) { write(WARN, msg, t); }

    @Override public boolean isErrorEnabled() { return enabled(ERROR); }
    @Override public void error(String msg) { write(ERROR, msg, (Throwable) null); }
    @Override public void error(String format, Object arg) { write(ERROR, format, arg); }
    @Override public void error(String format, Object arg1, Object arg2) { write(ERROR, format, arg1, arg2); }
    @Override public void error(String format, Object... arguments) { write(ERROR, format, arguments); }
    @Override public void error(String msg, Throwable t) { write(ERROR, msg, t); }
}
