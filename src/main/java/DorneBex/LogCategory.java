/*
 * An immutable log category whose with* methods return a copy with one field replaced, so the
 * shared GENERAL and RESOURCE constants never change. For example,
 * GENERAL.withSource("Parser").withConnection("c1") prints GENERAL/Parser [c1].
 */
package DorneBex;

/**
 * What a log message is about, with the source that wrote it and the connection it concerns.
 */
public final class LogCategory {

    public static final LogCategory GENERAL = new LogCategory("GENERAL", null, null); //$NON-NLS-1$
    public static final LogCategory RESOURCE = new LogCategory("RESOURCE", null, null); //$NON-NLS-1$

    private final String name;
    private final String source;
    private final String connection;

    private LogCategory(String name, String source, String connection) {
        this.name = name;
        this.source = source;
        this.connection = connection;
    }

    public LogCategory withSource(String source) {
        return new LogCategory(this.name, source, this.connection);
    }

    public LogCategory withConnection(String connection) {
        return new LogCategory(this.name, this.source, connection);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(this.name);
        // A null part is left out, so the constants print only their name.
        if (this.source != null) {
            text.append('/').append(this.source);
        }
        if (this.connection != null) {
            text.append(" [").append(this.connection).append(']');
        }
        return text.toString();
    }
}
